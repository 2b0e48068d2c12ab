/*
 * Owns a fixed pool of GL buffer objects, addressed by object id: one index buffer and two vertex
 * buffers, for positions and colours, per id. Callers fill an id with init or update, refresh
 * parts with updatePositions or updateColors, and draw it with render, which wires both buffers to
 * a shader's attribute locations.
 */
package renderer;

import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_STATIC_DRAW;
import static org.lwjgl.opengl.GL15.GL_STREAM_DRAW;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.Util;

import renderer.shader.ShaderCollection;

public class VBO {
	/**
	 * Pool size: valid object ids run from 0 to 9.
	 */
	protected final int  SIZE = 10;
	protected int actualSize;
	
	private IntBuffer vboIBO  = BufferUtils.createIntBuffer(SIZE);					//Index buffers array
	/**
	 * Holds two buffers per object, positions at 2*id and colours at 2*id+1.
	 */
	private IntBuffer vboId   = BufferUtils.createIntBuffer(2*SIZE);				//Vertex position and color VBO array
	
	public VBO(){
		GL15.glGenBuffers(vboIBO);
		GL15.glGenBuffers(vboId);
		
		actualSize = 0;
	}
	
	/**
	 * Replaces indices and positions from Java arrays; the colour buffer keeps its previous
	 * contents.
	 */
	public void update(int objectId, short[] indices, float[] vertices){
		ShortBuffer ind = BufferUtils.createShortBuffer(indices.length);
		ind.put(indices);ind.position(0);
		GL15.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, vboIBO.get(objectId));
		GL15.glBufferData(GL_ELEMENT_ARRAY_BUFFER, ind, GL_STATIC_DRAW);
		
		
		FloatBuffer in = BufferUtils.createFloatBuffer(vertices.length);in.put(vertices);in.position(0);
		
		GL15.glBindBuffer(GL_ARRAY_BUFFER, vboId.get(2*objectId+0));
		GL15.glBufferData(GL_ARRAY_BUFFER, in, GL_STREAM_DRAW);
		
		GL15.glBindBuffer(GL_ARRAY_BUFFER, 0);
	}
	
	public void updatePositions(int objectId, float[] vertices){
		FloatBuffer in = BufferUtils.createFloatBuffer(vertices.length);in.put(vertices);in.position(0);
		
		GL15.glBindBuffer(GL_ARRAY_BUFFER, vboId.get(2*objectId+0));
		GL15.glBufferData(GL_ARRAY_BUFFER, in, GL_STREAM_DRAW);
		
		GL15.glBindBuffer(GL_ARRAY_BUFFER, 0);
	}
	
	public void updateColors(int objectId,float[] color){
		FloatBuffer in = BufferUtils.createFloatBuffer(color.length);in.put(color);in.position(0);
		
		GL15.glBindBuffer(GL_ARRAY_BUFFER, vboId.get(2*objectId+1));
		GL15.glBufferData(GL_ARRAY_BUFFER, in, GL_STREAM_DRAW);
		
		GL15.glBindBuffer(GL_ARRAY_BUFFER, 0);
	}

	public void deleteAll(){
		GL15.glDeleteBuffers(vboIBO); 
		GL15.glDeleteBuffers(vboId);
	}
	
	/**
	 * The buffers must already be positioned at their data, since they are passed to GL as they
	 * are.
	 */
	public void init(int objectId, FloatBuffer vertices, FloatBuffer colors, ShortBuffer indices){
		GL15.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, vboIBO.get(objectId));
		GL15.glBufferData(GL_ELEMENT_ARRAY_BUFFER, indices, GL_STATIC_DRAW);
		
		
		GL15.glBindBuffer(GL_ARRAY_BUFFER, vboId.get(2*objectId+0));
		GL15.glBufferData(GL_ARRAY_BUFFER, vertices, GL_STREAM_DRAW);
		
		GL15.glBindBuffer(GL_ARRAY_BUFFER, vboId.get(2*objectId+1));
		GL15.glBufferData(GL_ARRAY_BUFFER, colors, GL_STREAM_DRAW);
		
		GL15.glBindBuffer(GL_ARRAY_BUFFER, 0);
		GL15.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
	}
	
	/**
	 * Both attributes are read as 3 tightly packed floats per vertex, and indices as unsigned
	 * shorts, so at most 65536 vertices can be addressed.
	 */
	public void render(int objectId, int type, int indicesSize, int shaderType, ShaderCollection sc){
		int vl = sc.getVertexLocation(shaderType);
		GL20.glEnableVertexAttribArray(vl);
		GL15.glBindBuffer(GL_ARRAY_BUFFER, vboId.get(2*objectId+0));
		GL20.glVertexAttribPointer(vl, 3, GL_FLOAT, false, 0, 0);
		
		int cl = sc.getColorLocation(shaderType);
		GL20.glEnableVertexAttribArray(cl);
		GL15.glBindBuffer(GL_ARRAY_BUFFER, vboId.get(2*objectId+1));
		GL20.glVertexAttribPointer(cl, 3, GL_FLOAT, false, 0, 0);
		
	    // With no indices nothing is drawn, but the attributes are still enabled and disabled
	    // again.
	    if(indicesSize > 0){
		      GL15.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, vboIBO.get(objectId));
		      
		      try{
		    	  // Exceptions from the GL error check are caught and dropped, so a GL error does
		    	  // not stop the frame.
		    	  Util.checkGLError();
		      }
		      catch(Exception e){ }
		      
		      GL11.glDrawElements(type, indicesSize, GL11.GL_UNSIGNED_SHORT, 0);
		      
		      try{
		    	  Util.checkGLError();
		      }
		      catch(Exception e){	}
		}   	
	    GL20.glDisableVertexAttribArray(vl);
	    GL20.glDisableVertexAttribArray(cl);
	    
		// Unbinds both targets so later immediate-mode drawing does not read from these buffers.
		GL15.glBindBuffer(GL_ARRAY_BUFFER, 0);
		GL15.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
	}
	
}
