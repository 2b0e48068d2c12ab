/*
 * Draws a cubic B-spline on the GPU in segments. Loading pads the control points, hands every
 * window of four consecutive points to textures.addTextureQueue, and fills VBO slot 0 with
 * numSamples vertices. drawSpline then binds the BSPLINE shader and renders that VBO as a line
 * strip once per segment with its texture bound. A load must come before drawSpline and getSize,
 * which read controlPoints.
 */
package renderer;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import renderer.shader.ShaderCollection;

public class CubicBSpline 
{
	private float [] controlPoints;
	private int numSamples;
	
	private int textureOffset;
	
	private float splineThickness = 1.5f;
	
	public void loadControlPoints2D(float beta, float[] points, int numSamples, 
								TextureCollection textures,
								VBO vbo)
	{
		float [] toAdd = control2Dto3D(points);
		
		loadControlPoints3D(beta, toAdd, numSamples, textures, vbo);
	}
	
	public void loadControlPoints2D(float[] points, int numSamples, 
								TextureCollection textures,
								VBO vbo)
	{
		float [] toAdd = control2Dto3D(points);
		
		loadControlPoints3D(toAdd, numSamples, textures, vbo);
	}
	
	private float[] control2Dto3D(float[] points)
	{
		// Turns x,y pairs into x,y,0 triples; integer division drops an odd trailing value, so 5
		// floats give 2 points.
		float [] toAdd = new float[points.length / 2 * 3];
		
		for(int i = 0; i < toAdd.length; i += 3)
		{
			toAdd[i] = points[(i / 3) * 2];
			toAdd[i + 1] = points[(i / 3) * 2 + 1];
			toAdd[i + 2] = 0.0f;
		}
		
		return toAdd;
	}
	
	public void loadControlPoints3D(float beta, float[] points, int numSamples, 
								TextureCollection textures,
								VBO vbo)
	{
		loadControlPoints3D(straightenSpline(beta, points), numSamples, textures, vbo);
	}
	
	/**
	 * 
	 * Loads the spline control points into the texture queue and initializes the vertex buffer object.
	 * 
	 * @param textures without this the control points won't be transfered to the GPU
	 * 
	 */
	public void loadControlPoints3D(float[] points, int numSamples, 
									TextureCollection textures,
									VBO vbo)
	{
		this.numSamples = numSamples;
		
		loadVBO(vbo);
		
		float [] first = Arrays.copyOf(points, 3);
		float [] last = Arrays.copyOfRange(points, points.length - 3, points.length);
		
		// repeat the first and last point twice so the curve reaches the end points
		controlPoints = new float[6 + points.length + 6];
		
		for(int i = 0; i < 6; i++)
		{
			controlPoints[i] = first[i % 3];
		}
		
		for(int i = 0; i < points.length; i++)
		{
			controlPoints[i + 6] = points[i];
		}
		
		for(int i = 0; i < 6; i++)
		{
			controlPoints[points.length + 6 + i] = last[i % 3];
		}
		
		// Example: 3 input points become 7 after padding, so 7 - 3 = 4 segments are queued.
		subDivide3D(controlPoints, textures);
	}
	
	private void loadVBO(VBO vbo)
	{
		FloatBuffer vertices = BufferUtils.createFloatBuffer(3 * numSamples);
		
		float [] verts = new float[3 * numSamples];
		
		for(int i = 0; i < verts.length; i += 3)
		{
			// x steps evenly from 0 to 1 across the samples; at least two samples are needed, or
			// this divides by zero.
			verts[i] = ((float)i) / (verts.length - 3);
			verts[i + 1] = 0.5f;
			verts[i + 2] = 0.0f;
		}
		
		vertices.put(verts);
		vertices.flip();
		
		FloatBuffer colors = BufferUtils.createFloatBuffer(3 * numSamples);
		
		float [] cols = new float[3 * numSamples];
		
		for(int i = 0; i < cols.length; i += 3)
		{
			cols[i] = 1.0f;
			cols[i + 1] = 0.0f;
			cols[i + 2] = 0.0f;
		}
		
		colors.put(cols);
		colors.flip();
		
		ShortBuffer indices = BufferUtils.createShortBuffer(numSamples);
		
		// Indices are shorts, so numSamples must stay within short range.
		short [] inds = new short[numSamples];
		
		for(int i = 0; i < inds.length; i++)
		{
			inds[i] = (short)i;
		}
		
		indices.put(inds);
		indices.flip();
		
		vbo.init(0, vertices, colors, indices);
	}
	
	private void subDivide3D(float [] points, TextureCollection textures)
	{
		// Records where this spline's entries start in the shared collection; drawSpline binds
		// textureOffset + i in the same order as the windows queued here.
		textureOffset = textures.getSize();
		
		// Each window is 12 floats, or four points, sliding by one point, so there are (point
		// count - 3) windows.
		for(int i = 0; i < points.length / 3 - 3; i++)
		{
			float [] subArray = Arrays.copyOfRange(points, 3*i, 3*i + 12);
			textures.addTextureQueue(subArray, subArray.length / 3, 1);
		}
	}
	
	
	private float [] straightenSpline(float beta, float[] points)
	{
		int li = points.length - 3;
		float [] out = points.clone();
		
		for(int i = 0; i < points.length; i += 3)
		{
			// Blends each point with the point at the same fraction along the straight line from
			// the first to the last point: beta 1 keeps the input and beta 0 gives the line.
			// Example: (0,0),(1,2),(2,0) with beta 0.5 moves the middle point to (1,1), and the
			// endpoints never move. At least two points are needed.
			out[i] = beta * points[i] + (1.0f - beta) * (points[0] + ((float)(i/3)) / (points.length/3 - 1) * (points[li] - points[0]));
			out[i + 1] = beta * points[i + 1] + (1.0f - beta) * (points[1] + ((float)(i/3)) / (points.length/3 - 1) * (points[li + 1] - points[1]));
			out[i + 2] = beta * points[i + 2] + (1.0f - beta) * (points[2] + ((float)(i/3)) / (points.length/3 - 1) * (points[li + 2] - points[2]));
		}
		
		return out;
	}
	
	
	public void drawSpline(float [] viewMatrix, TextureCollection textures, ShaderCollection shaders, VBO vbo, float colorOverride)
	{
		float [] modelMatrix = viewMatrix.clone();
		
		// Both pow calls have exponent 1, so alpha is 0.05 + 0.3 / n for n padded points, e.g.
		// 0.05 + 0.3 / 7 ≈ 0.093.
		float alpha = 0.05f + 0.05f * (float)Math.pow(6.0, 1.0) / (float)Math.pow(controlPoints.length / 3.0f, 1.0);
		
		// An override of 0 draws faint, half-width lines; any other value doubles alpha and uses
		// the full thickness.
		if(colorOverride == 0.0f)
		{
			alpha *= 0.075f;
			GL11.glLineWidth(splineThickness / 2.0f);
		}
		else 
		{
			alpha *= 2.0f;
			GL11.glLineWidth(splineThickness);
		}
		
		shaders.bind(ShaderCollection.BSPLINE);
		
		for(int i = 0; i < controlPoints.length / 3 - 3; i++)
		{	
			textures.bind_texture(textureOffset + i);
			// colorOffset and colorScale split the colour range into equal parts per segment: with
			// 4 segments the offsets are 0, 0.25, 0.5 and 0.75, with scale 0.25.
			shaders.setShaderParameters("controlPoints", 0,
										"modelMatrix", modelMatrix,
										"colorOffset", i*1.0f / (controlPoints.length / 3.0f - 3.0f),
										"colorScale", 1.0f / (controlPoints.length / 3.0f - 3.0f),
										"colorOverride", colorOverride,
										"alpha", alpha);
			
			vbo.render(0, GL11.GL_LINE_STRIP, numSamples, ShaderCollection.BSPLINE, shaders);
		}
		
		shaders.unbind(ShaderCollection.BSPLINE);
	}
	
	public void setSplineThickness(float thickness)
	{
		splineThickness = thickness;
	}
	
	/**
	 * Counts the padded points, which is four more than were loaded.
	 */
	public int getSize()
	{
		return controlPoints.length / 3;
	}
}
