/*
 * Accumulates connection edges routed through a hierarchy. Each edge climbs the caller chain to a
 * shared node and then descends the callee chain, taking coordinates from the hierarchy's current
 * node positions.
 */
package graph;

import java.util.ArrayList;

public class ConnectionList
{
	private ArrayList<ConnectionEdge> edges = new ArrayList<ConnectionEdge>();
	
	public void addConnectionEdge(String methodName, String[] nodesCaller, String[] nodesCallee, 
								HierarchyGraph hierarchy)
	{
		ConnectionEdge toAdd = new ConnectionEdge();
		toAdd.name = methodName;
		
		String nearestElement = "";
		
		// nearestElement ends as the last callee entry, in callee order, that also appears among
		// the callers.
		for(int i = 0; i < nodesCallee.length; i++)
		{
			String currentCallee = nodesCallee[i];
			
			for(int j = 0; j < nodesCaller.length; j++)
			{
				if(currentCallee.equals(nodesCaller[j]))
				{
					nearestElement = currentCallee;
				}
			}
		}
		
		ArrayList<String> pathNames = new ArrayList<String>();
		ArrayList<Float> path = new ArrayList<Float>();
		
		// Caller names before the first occurrence of the shared node are added, and names absent
		// from the hierarchy are skipped. Example: callers {c,b,a} and callees {a,b,d,e} give
		// shared node b and path c, b, d, e.
		for(int i = 0; i < nodesCaller.length; i++)
		{
			if(nodesCaller[i].equals(nearestElement))
			{
				break;
			}
			
			HierarchyGraph.HNode current = hierarchy.findNode(nodesCaller[i]);
			if(current != null)
			{
				float [] pos = current.position;
				
				path.add(pos[0]);
				path.add(pos[1]);
				
				pathNames.add(nodesCaller[i]);
			}
		}
		
		float [] pos = hierarchy.findNode(nearestElement).position;
		path.add(pos[0]);
		path.add(pos[1]);
		
		pathNames.add(hierarchy.findNode(nearestElement).name);
		
		boolean fill = false;
		
		for(int i = 0; i < nodesCallee.length; i++)
		{
			// fill turns on only once the shared node is met, so only callee entries after it are
			// appended.
			if(fill)
			{
				HierarchyGraph.HNode current = hierarchy.findNode(nodesCallee[i]);
				if(current != null)
				{
					pos = current.position;
					
					path.add(pos[0]);
					path.add(pos[1]);
					
					pathNames.add(nodesCallee[i]);
				}
			}
			if(nodesCallee[i].equals(nearestElement))
			{
				fill = true;
			}
		}
		
		float [] pathA = new float[path.size()];
		for(int i = 0; i < pathA.length; i++)
		{
			pathA[i] = path.get(i).floatValue();
		}
		
		String [] pathStr = new String[pathNames.size()];
		for(int i = 0; i < pathStr.length; i++)
		{
			pathStr[i] = pathNames.get(i);
		}
		
		toAdd.path = pathA;
		toAdd.nodes = pathStr;
		
		edges.add(toAdd);
	}
	
	public ArrayList<ConnectionEdge> getEdges()
	{
		return edges;
	}
}
