/*
 * Hit-tests a point against stored axis-aligned boxes and can outline every box in red with
 * immediate-mode OpenGL.
 */
package interaction;

import java.util.ArrayList;

import org.lwjgl.opengl.GL11;

public class CollisionDetection
{
	private class BoundingInformation
	{
		public float [] bb;
		
		public BoundingInformation(float[] boundingArea)
		{
			bb = boundingArea;
		}
	}
	
	private ArrayList<BoundingInformation> boundingAreas;
	
	public CollisionDetection()
	{
		reset();
	}
	
	public void reset()
	{
		boundingAreas = new ArrayList<BoundingInformation>();
	}
	
	public void addElement(float[] area)
	{
		// Converts x, y, width, height into min and max corners, e.g. {1,2,3,4} becomes {1,2,4,6}.
		boundingAreas.add(new BoundingInformation(new float[]{area[0], area[1], area[0] + area[2], area[1] + area[3]}));
	}
	
	public int getCollisionIndex(float[] pos, float[] scale)
	{
		int index = -1;
		
		for(int i = 0; i < boundingAreas.size(); i++)
		{
			float [] b = boundingAreas.get(i).bb;
			
			// Strict comparisons make a point on a border miss, overlapping boxes resolve to the
			// highest index, and -1 means no hit.
			if(b[0] < pos[0] && b[2] > pos[0] && 
					b[1] < pos[1] && b[3] > pos[1])
			{
				index = i;
			}
		}
		
		return index;
	}
	
	public void drawBB()
	{
		// Texturing is switched off so the outlines draw in the flat colour.
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glColor3f(1.0f, 0.0f, 0.0f);
		
		for(int i = 0; i < boundingAreas.size(); i++)
		{
			float [] p = boundingAreas.get(i).bb;
			
			GL11.glBegin(GL11.GL_LINE_LOOP);
			GL11.glVertex3f(p[0], p[1], 0.0f);
			GL11.glVertex3f(p[2], p[1], 0.0f);
			GL11.glVertex3f(p[2], p[3], 0.0f);
			GL11.glVertex3f(p[0], p[3], 0.0f);
			GL11.glEnd();
		}
	}
}
