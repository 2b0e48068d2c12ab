/*
 * Holds cubic B-splines built from control point arrays and draws them all with a shared texture
 * collection, shader collection and VBO. Each new spline gets a beta that steps down by a fixed
 * offset and wraps back to 1.
 */
package renderer;

import java.util.ArrayList;

import renderer.shader.ShaderCollection;

public class SplineCollection {
	private static final float BETA_OFFSET = 0.002f;
	
	/**
	 * Decremented before each use, so the first spline gets 0.998; after about 400 splines it
	 * drops below 0.2 and is reset to 1.
	 */
	private float beta = 1;
	private static final int SPLINE_SIZE = 50;
	
	protected ArrayList<CubicBSpline> splines = new ArrayList<CubicBSpline>();
	
	
	public void add2D(float[] points , TextureCollection textures, VBO vbo){
		
		CubicBSpline toAdd = new CubicBSpline();
		toAdd.loadControlPoints2D(beta-=BETA_OFFSET, points ,SPLINE_SIZE ,textures,vbo);
		if(beta < 0.2f)
			beta = 1;
		splines.add(toAdd);
	}
	
	/**
	 * Every spline is drawn with the final argument 1, and the return value is the number of
	 * splines.
	 */
	public int drawAll(float[] viewMatrix, TextureCollection textures, ShaderCollection shaders, VBO vbo){
		for(int j =0 ; j < splines.size(); j++){
			splines.get(j).drawSpline(viewMatrix, textures, shaders, vbo,1);
		}
		return splines.size();
	}
	
	public void setSplineThickness(float thickness){
		for(int j =0 ; j < splines.size(); j++){
			splines.get(j).setSplineThickness(thickness);
		}
	}
	

}
