/*
 * Plain record of a named polyline: flat x,y coordinates plus node names in path order.
 */
package graph;

public class ConnectionEdge {
    public String name;
    public float[] path;
    public String[] nodes;
}
