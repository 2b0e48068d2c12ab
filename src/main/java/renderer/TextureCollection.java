/*
 * Queues textures, either PNG files by name or raw RGB float arrays, then creates them in GL when
 * uploadTextures runs on the thread with the context. A queue index is returned at queue time and
 * later mapped to the created texture through indexMapping, so callers can hand out indices before
 * any GL work happens.
 */
package renderer;

import static org.lwjgl.opengl.GL11.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.newdawn.slick.opengl.InternalTextureLoader;
import org.newdawn.slick.opengl.Texture;
import org.newdawn.slick.opengl.TextureLoader;
import org.newdawn.slick.util.Log;
import org.newdawn.slick.util.ResourceLoader;

public class TextureCollection {
	/**
	 * Exactly one form is filled: a file name, or a size plus pixel data; uploadTextures tells
	 * them apart by a null name.
	 */
	private class TextureLoadObject{
		public String textureFileName;
		public int size[];
		public float data[];
		
		public TextureLoadObject(String textureFileName){
			this.textureFileName = textureFileName;
		}
		public TextureLoadObject(int[] size, float[] data){
			this.size = size;
			this.data = data;
		}
	}
	
	private class ArrayIndex{
		public int index;
	}
	
	private ArrayList<TextureLoadObject> textureLoadData;
	private ArrayList<Texture> textures;
	private HashMap<String, Integer> fileNames;
	
	/**
	 * Entry k gives the position in textures of the texture created for queue entry k.
	 */
	private ArrayList<ArrayIndex> indexMapping;
	
	public TextureCollection(){
		Log.setLogSystem(null);
		textures 	= new ArrayList<Texture>();
		fileNames 	= new HashMap<String, Integer>();
		indexMapping= new ArrayList<ArrayIndex>();
		
		textureLoadData = new ArrayList<TextureLoadObject>();
	}
	
	//Queues a texture file by name
	public int addTextureQueue(String name){
		// An empty name is refused with -1; a name already queued returns its first index, so each
		// file is loaded only once.
		if(name.length() == 0)
			return -1;
		
		Integer index = fileNames.get(name);
		if(index != null){
			return index;
		}
		int size =  textureLoadData.size();
		fileNames.put(name, size);
		textureLoadData.add(new TextureLoadObject(name));
		return size;
	}
	
	//Use this to create a array buffer texture
	public int addTextureQueue(float[] data, int sx, int sy){
		int size =  textureLoadData.size();
		TextureLoadObject tlo = new TextureLoadObject(new int[]{sx,sy}, data);
		textureLoadData.add(tlo);
		
		return size;
	}
	
	//Load textures
	public void uploadTextures(){
		// Walks the whole queue from the start, creating textures in queue order.
		for(int i = 0; i < textureLoadData.size(); i++){
			String name = textureLoadData.get(i).textureFileName;
			if(name == null){ //Create a new array texture
				ArrayIndex ai = new ArrayIndex();
				ai.index = textures.size();
				indexMapping.add(ai);
				InternalTextureLoader tl = InternalTextureLoader.get();
				int[] size = textureLoadData.get(i).size;
				try {
					textures.add(tl.createTexture(size[0], size[1], GL_LINEAR));
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// RGB floats, 3 per texel: a 4x2 texture needs 24 floats.
				FloatBuffer tex_data = BufferUtils.createFloatBuffer(3*textureLoadData.get(i).size[0]*textureLoadData.get(i).size[1]);
				tex_data.put(textureLoadData.get(i).data);
				tex_data.position(0);
				
				
				glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
				glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
				glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP);
				glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP);
				textures.get(textures.size()-1).bind();
				glTexImage2D(GL_TEXTURE_2D, 0, GL_RGB, size[0], size[1], 0, GL_RGB, GL_FLOAT, tex_data);
			}
			else{ //Load a normal texture
				// Files are read from the icons folder with a .png suffix added to the queued
				// name.
				try (InputStream in = ResourceLoader.getResourceAsStream("icons/"+name+".png")) {
			
					ArrayIndex ai = new ArrayIndex();
					ai.index = textures.size();
					indexMapping.add(ai);
					textures.add(TextureLoader.getTexture("PNG",in,GL_LINEAR));

					// Mipmaps are generated for the texture just loaded, which the mipmapped
					// minifying filter set below needs.
					GL30.glGenerateMipmap(GL_TEXTURE_2D);
					
					GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
					// Linear Filtering For Magnifying
					GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);

					GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
					GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Counts queued entries, including those not uploaded yet.
	 */
	public int getSize(){
		return textureLoadData.size();
	}
	
	/**
	 * Takes a queue index, not a position in textures.
	 */
	public void bind_texture(int index){
		textures.get(indexMapping.get(index).index).bind();	
	}
	
	public void unbind_texture(){
		glBindTexture(GL_TEXTURE_2D, 0);
	}
	
}
