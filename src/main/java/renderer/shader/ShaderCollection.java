/*
 * Holds the renderer's shader programs in a list indexed by type constant; the single BSPLINE
 * constant, 0, matches the position of the only program added. The constructor builds that program
 * and registers its two vertex attributes. bind(type) makes a program current and records it as
 * active; setShaderParameters forwards to the active one, so calling it before any bind throws
 * NullPointerException.
 */
package renderer.shader;

import java.util.ArrayList;
import java.util.HashMap;

import org.lwjgl.opengl.GL11;

public class ShaderCollection {

	// SHADER TYPES
	public static final  int BSPLINE = 0;
	
	// ACTIVE SHADER
	private ShaderWrapper activeShader = null;
	
	// SHADER 
	private ArrayList<ShaderWrapper> shader = new ArrayList<ShaderWrapper>();

	
	// INPUTS
	private int basic_in_Position;
	/**
	 * Both fields hold indices into the program's value_ids (0 and 1), not GL locations; getInOut
	 * converts them.
	 */
	private int basic_in_Color;
	
	
	/**
	 * Adds a per-program cache from uniform name to value_ids index, so each name is looked up in
	 * GL only once.
	 */
	private class ShaderWrapper extends Shader {		
		private HashMap<String,Integer> shaderUniforms = new HashMap<String,Integer>();

		public ShaderWrapper(String path) {
			super(path);
		}
		
		public void setShaderParameters(Object... params){
			// Arguments alternate name, value, name, value, so an odd count cannot be paired.
			if (params.length % 2 != 0)
				throw new RuntimeException("ShaderCollection: Invalid number of Shader parameters.");
			
			// Each name is resolved once, on the first call that passes it.
			for ( int i = 0; i < params.length; i+=2 ) {
				String uniformName = String.valueOf(params[i]);					
				if ( shaderUniforms.containsKey(uniformName) )
					continue;
				Integer location = initUniform(uniformName);
				// initUniform returns an index, the GL location sits behind it
				if ( getInOut(location) == -1 ){
					System.out.println("ShaderCollection: Uniform " + uniformName + " not found in Shader file.");
				}
				shaderUniforms.put(uniformName, location);
			}
						
			for ( int i = 0; i < params.length; i+=2 ) {
				Integer location = shaderUniforms.get(params[i]);
				if ( location != null ) {
					// Dispatch goes by the boxed runtime type: a literal such as 0.5 boxes to
					// Double and lands in the unrecognized branch, so pass 0.5f.
					if ( params[i+1] instanceof Integer ) {
						setValue1i(location, (Integer)params[i+1]);
					} else if ( params[i+1] instanceof Float ) {
						setValue1f(location, (Float)params[i+1]);
					} else if ( params[i+1] instanceof int[] ) {
						// An int array is sent as a float vec2; any other int array length sends
						// nothing.
						int[] arr = (int[])params[i+1];
						if (arr.length == 2)
							setValueVec2f(location, arr[0], arr[1]);
					} else if ( params[i+1] instanceof float[] ) {
						// Only lengths 2, 3 and 16 have a dedicated call; for example a float[4]
						// or float[9] goes to setValueFloatArray, not to a vec4 or 3x3 matrix.
						float[] arr = (float[])params[i+1];
						if (arr.length == 2)
							setValueVec2f(location, arr[0], arr[1]);
						else if (arr.length == 3)
							setValueVec3f(location, arr[0], arr[1], arr[2]);
						else if (arr.length == 16) 
							setValueMat4f(location,arr);
						else 
							setValueFloatArray(location,arr);
					} else {
						System.out.println("ShaderCollection: Type " + params[i+1].getClass().getName() + " not recognized.");
					}
				} else {
					System.out.println("ShaderColelction: Variable " + params[i] + " does not exsist in shader " + getName());
				}
			}
		}
	}
	
	public ShaderCollection() {
		// Added first, so it sits at index 0 and matches BSPLINE.
		shader.add(new ShaderWrapper("icons/shader/bspline"));
		basic_in_Position = shader.get(BSPLINE).initInOut("in_Position");
		basic_in_Color = shader.get(BSPLINE).initInOut("in_Color");	
	}
	
	/*	
	#############################
	  SHADER PARAMETER MANAGING
	#############################
	*/
	public void setShaderParameters(Object... params) {		
		activeShader.setShaderParameters(params);
	}
	
	/*
	###########
	  INPUTS
	###########
	*/
	
	// VERTEX BUFFER OR SMART BUFFER 0
	
	public int getVertexLocation(int type) {
		// Returns the GL attribute location for the type, or -1 for a type with no program.
		switch (type) {
			case BSPLINE:
				return shader.get(type).getInOut(basic_in_Position);
			default:
				return -1;
		}
	}

	
	// NORMAL BUFFER OR SMART BUFFER 1
	public int getNormalLocation(int type) {
		// No program here registers this input, so the result is always -1.
		return -1;	
	}
	
	// TEXTURE COORDINATE BUFFER OR SMART BUFFER 2
	public int getTexCoordLocation(int type) {
		return -1;
	}
	
	// COLOR BUFFER OR SMART BUFFER 3
	public int getColorLocation(int type) {
		switch (type) {
			case BSPLINE:
				return shader.get(type).getInOut(basic_in_Color);
			default:
				return -1;
		}
	}
	// MODEL MATRIX OR INDEX BUFFER 4
	public int getModelMatrixLocation(int type){
		return -1;
	}
	
	/*
	###########
	  BIND/UNBIND
	###########
	*/
	public void bind(int type) {
		// Polygon mode is global GL state and stays set after unbind.
		GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
		shader.get(type).bind();
		// unbind does not clear activeShader, so parameters set after unbind still go to this
		// wrapper while no program is current.
		activeShader = shader.get(type);
	}
	
	public void unbind(int type) {
		
		shader.get(type).unbind();
	}
	
	public void unbindAll(){
		// Each call makes program 0 current, so looping over all programs ends in the same state
		// as a single unbind.
		for (int i=0;i<shader.size();i++)
			shader.get(i).unbind();
	}
}
