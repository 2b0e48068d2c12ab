/*
 * Extends the spline collection with a label array per spline, so drawing can be limited to the
 * splines that touch one label, with the rest optionally drawn as context.
 */
package renderer;

import java.util.ArrayList;

import renderer.shader.ShaderCollection;

public class SplineCollectionSelectable extends SplineCollection {
	private boolean enableContext = false;
	/**
	 * Kept parallel to splines: add2D appends the labels before the superclass appends the spline,
	 * so entry i belongs to spline i.
	 */
	private ArrayList<String[]> labels = new ArrayList<String[]>();
	
	public void add2D(String[] labels, float[] points , TextureCollection textures, VBO vbo){
		this.labels.add(labels);
		super.add2D(points, textures, vbo);
	}
	
	/**
	 * Counts only splines whose labels contain label (a null label matches none). When context is
	 * enabled, the other splines are drawn with final argument 0 and are not counted.
	 */
	public int drawAll(String label, float[] viewMatrix, TextureCollection textures, ShaderCollection shaders, VBO vbo){
		int i = 0;
		int count = 0;
		while(i < splines.size()){
			boolean draw = false;
			
			for(int j = 0; j < labels.get(i).length; j++){
				if(labels.get(i)[j].equals(label)){
					draw = true;
				}
			}	
			
			if(draw){
				count++;
				splines.get(i).drawSpline(viewMatrix, textures, shaders, vbo,1);
			}
			else if(enableContext)
			splines.get(i).drawSpline(viewMatrix, textures, shaders, vbo,0);
			i++;
		}
		return count;
	}
	
	public void setEnableContext(boolean context){
		enableContext = context;
	}
	
}
