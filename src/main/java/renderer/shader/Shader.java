/*
 * Loads GLSL sources from files that share one base path with the suffixes .vert, .geom, .tc, .te
 * and .frag, compiles each stage, links them into one program and then passes uniform values to
 * that program. The constructor reads the GL version once and sets pre_opengl20, which then routes
 * every later call to either the core GL 2.0+ functions or the ARB extension functions. Callers
 * register uniform or attribute names through initUniform or initInOut, which return an index into
 * value_ids; the setValue methods take that index, not the GL location. The geometry and
 * tessellation stages are optional and are switched off when their file reader comes back null.
 * Construction needs a current GL context, and uniforms are written to the program made current by
 * bind.
 */
package renderer.shader;

import static org.lwjgl.opengl.GL11.GL_TRUE;
import static org.lwjgl.opengl.GL11.GL_VERSION;
import static org.lwjgl.opengl.GL11.glGetString;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL32.GL_GEOMETRY_SHADER;
import static org.lwjgl.opengl.GL40.GL_TESS_CONTROL_SHADER;
import static org.lwjgl.opengl.GL40.GL_TESS_EVALUATION_SHADER;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ARBShaderObjects;
import org.lwjgl.opengl.ARBVertexShader;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLContext;
import org.lwjgl.opengl.OpenGLException;
import org.lwjgl.opengl.Util;

import tools.FileIO;

public class Shader {

	private String name;
	private int vertex_shader = 0;
	private int fragment_shader = 0;
	private int geometry_shader = 0;
	private int tess_control_shader = 0;
	private int tess_evaluation_shader = 0;

	private int program = 0;
	/**
	 * Scratch buffer shared by setValueMat3f and setValueMat4f(float[]), so neither allocates on
	 * each call; its capacity of 16 floats caps what they can send.
	 */
	private FloatBuffer matrix = BufferUtils.createFloatBuffer(16);

	private boolean debug = false;

	/**
	 * Uniform and attribute locations share this one list, in registration order; a name
	 * registered twice gets a second entry.
	 */
	private ArrayList<Integer> value_ids = new ArrayList<Integer>();

	/**
	 * Set only in the constructor; every public method branches on it.
	 */
	private boolean pre_opengl20 = false;
	/**
	 * Both start true and are cleared when the stage's file reader is null; link reads them to
	 * decide which stages to attach.
	 */
	private boolean geom_shader = true;
	private boolean tess_shader = true;

	public Shader(String path) {
		name = path;
		String vert_path = path + ".vert";
		String geom_path = path + ".geom";
		String frag_path = path + ".frag";

		String tess_control_path = path + ".tc";
		String tess_evaluation_path = path + ".te";

		String version = glGetString(GL_VERSION);
		// Only the first character of the version string is parsed; for example "1.5.0" gives 1
		// and takes the ARB path, while "3.3.0" gives 3 and takes the core path.
		if (Integer.valueOf(version.substring(0, 1)) < 2) {
			pre_opengl20 = true;
			// Check compatability with shaders
			if (!GLContext.getCapabilities().GL_ARB_shader_objects) {
				// A missing extension is only reported; construction goes on and compiles with the
				// ARB calls regardless.
				System.out
						.println("Pre OpenGL 2.0 without GL_ARB_shader_objects support.");
			}
			if (!GLContext.getCapabilities().GL_ARB_vertex_shader) {
				System.out
						.println("Pre OpenGL 2.0 without GL_ARB_vertex_shader support.");
			}
			if (!GLContext.getCapabilities().GL_ARB_fragment_shader) {
				System.out
						.println("Pre OpenGL 2.0 without GL_ARB_fragment_shader support.");
			}

		}

		BufferedReader reader;
		String line = "";
		String vertex_shader_source = "";
		// readLine strips line terminators, so each line is rejoined with "\n"; GLSL directives
		// such as #version must stay on their own line.
		try (InputStreamReader fr = FileIO.resolveAbsolutePathFR(vert_path)) {
			reader = new BufferedReader(fr);
			while ((line = reader.readLine()) != null) {
				vertex_shader_source += line + "\n";
			}
			reader.close();
		} catch (IOException e) {
			// On a read failure the source keeps whatever was read so far, possibly nothing, and
			// is still compiled.
			e.printStackTrace();
		}
		// A return of 0 only means the shader object could not be created; compile status is not
		// queried, so a failing stage shows up later as a failed link.
		if (!pre_opengl20) {
			vertex_shader = compile(GL_VERTEX_SHADER, vertex_shader_source);
		} else {
			vertex_shader = compilePre20(GL_VERTEX_SHADER, vertex_shader_source);
		}
		if (vertex_shader == 0) {
			System.out.println("Error Vertex Shader!");
		}

		String geometry_shader_source = "";

		// Unlike the vertex and fragment readers, a null reader here is expected and just disables
		// the stage.
		try (InputStreamReader fr = FileIO.resolveAbsolutePathFR(geom_path)) {
			if (fr != null) {
				reader = new BufferedReader(fr);
				while ((line = reader.readLine()) != null) {
					geometry_shader_source += line + "\n";
				}
				reader.close();
			} else {
				geom_shader = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (geom_shader) {
			// Always compiled with the core call, even on the pre-2.0 path; linkPre20 attaches
			// only vertex and fragment stages, so the result is unused there.
			geometry_shader = compile(GL_GEOMETRY_SHADER,
					geometry_shader_source);
			if (geometry_shader == 0) {
				System.out.println("Error Geometry Shader!");
			}

		}

		String tess_control_shader_source = "";
		try (InputStreamReader fr = FileIO
				.resolveAbsolutePathFR(tess_control_path)) {
			if (fr != null) {
				reader = new BufferedReader(fr);
				while ((line = reader.readLine()) != null) {
					tess_control_shader_source += line + "\n";
				}
				reader.close();
			} else {
				// Both tessellation stages share tess_shader, so if .tc exists but .te does not,
				// the control stage is compiled here, the flag is then cleared, and link attaches
				// neither.
				tess_shader = false;

			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (tess_shader) {
			tess_control_shader = compile(GL_TESS_CONTROL_SHADER,
					tess_control_shader_source);
			if (tess_control_shader == 0) {
				System.out.println("Error Tessellation Control Shader!");
			}
		}

		String tess_evaluation_shader_source = "";
		try (InputStreamReader fr = FileIO
				.resolveAbsolutePathFR(tess_evaluation_path)) {
			if (fr != null) {
				reader = new BufferedReader(fr);
				while ((line = reader.readLine()) != null) {
					tess_evaluation_shader_source += line + "\n";
				}
				reader.close();
			} else {
				tess_shader = false;

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (tess_shader) {
			tess_evaluation_shader = compile(GL_TESS_EVALUATION_SHADER,
					tess_evaluation_shader_source);
			if (tess_evaluation_shader == 0) {
				System.out.println("Error Tessellation Evaluation Shader!");
			}
		}

		if (debug)
			System.out.println("tessellation: " + tess_shader);

		String fragment_shader_source = "";
		try (InputStreamReader fr = FileIO.resolveAbsolutePathFR(frag_path)) {
			// The fragment stage is required like the vertex stage, so its reader has no null
			// check.
			reader = new BufferedReader(fr);
			while ((line = reader.readLine()) != null) {
				fragment_shader_source += line + "\n";
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!pre_opengl20) {
			fragment_shader = compile(GL_FRAGMENT_SHADER, fragment_shader_source);
		} else {
			fragment_shader = compilePre20(GL_FRAGMENT_SHADER,
					fragment_shader_source);
		}
		if (fragment_shader == 0) {
			System.out.println("Error Fragment Shader!");
		}

		// Linking must come after all compile calls, because it reads the shader handles stored in
		// the fields.
		if (!pre_opengl20) {
			link(path);
		} else {
			linkPre20(path);
		}

	}

	/**
	 * ARB counterpart of compile: creates the object, uploads the source and compiles it,
	 * returning the handle or 0 if creation failed.
	 */
	private int compilePre20(int type, String shader_source) {
		int shader = ARBShaderObjects.glCreateShaderObjectARB(type);

		if (shader == 0) {
			System.out.println("Impossible to create shader object!");
			return 0;
		}

		ARBShaderObjects.glShaderSourceARB(shader, shader_source);
		ARBShaderObjects.glCompileShaderARB(shader);

		return shader;
	}

	private int compile(int type, String shader_source) {
		int shader = glCreateShader(type);

		if (shader == 0) {
			System.out.println("Impossible to create shader object!");
			return 0;
		}

		glShaderSource(shader, shader_source);
		glCompileShader(shader);

		return shader;
	}

	private void linkPre20(String source) {
		// Attaches only the vertex and fragment objects; any other stage handle is ignored on this
		// path.
		program = ARBShaderObjects.glCreateProgramObjectARB();

		ARBShaderObjects.glAttachObjectARB(program, vertex_shader);
		ARBShaderObjects.glAttachObjectARB(program, fragment_shader);

		ARBShaderObjects.glLinkProgramARB(program);
		IntBuffer result = BufferUtils.createIntBuffer(1);

		ARBShaderObjects.glGetObjectParameterARB(program,
				ARBShaderObjects.GL_OBJECT_LINK_STATUS_ARB, result);
		if (result.get(0) != GL_TRUE) {
			System.out.println("Shader compile error! \n\nin: " + source
					+ "\n\n" + ARBShaderObjects.glGetInfoLogARB(program, 5000));
		}
		// The info log is printed whenever it is non-empty, including after a successful link, and
		// is cut at 5000 characters.
		String debugOut = ARBShaderObjects.glGetInfoLogARB(program, 5000);
		if (debugOut.length() > 0)
			System.out.println(debugOut);

	}

	private void link(String source) {
		program = glCreateProgram();

		glAttachShader(program, vertex_shader);
		if (geom_shader)
			glAttachShader(program, geometry_shader);
		if (tess_shader) {
			glAttachShader(program, tess_control_shader);
			glAttachShader(program, tess_evaluation_shader);
		}
		glAttachShader(program, fragment_shader);

		// These bindings only take effect at link time, so they must precede glLinkProgram; they
		// map out_Color to draw buffer 0 and out_ColorTwo to draw buffer 1.
		GL30.glBindFragDataLocation(program, 0, "out_Color");
		GL30.glBindFragDataLocation(program, 1, "out_ColorTwo");

		glLinkProgram(program);
		IntBuffer result = BufferUtils.createIntBuffer(1);

		GL20.glGetProgram(program, GL_LINK_STATUS, result);
		// Link status is compared with GL_TRUE. The info log below is printed whenever it is
		// non-empty, even after a successful link, and is cut at 5000 characters.
		if (result.get(0) != GL_TRUE) {
			System.out.println("Shader compile error! \n\nin: " + source
					+ "\n\n" + glGetProgramInfoLog(program, 5000));
		}
		String debugOut = glGetProgramInfoLog(program, 5000);
		if (debugOut.length() > 0)
			System.out.println(debugOut);

	}

	public void bind() {
		if (!pre_opengl20) {
			try {
				// The first check clears any error left by earlier GL calls and discards it, so
				// the check after glUseProgram throws OpenGLException only for an error raised by
				// this bind.
				Util.checkGLError();
			} catch (OpenGLException e) {
			}
			glUseProgram(program);
			Util.checkGLError();
		} else {
			ARBShaderObjects.glUseProgramObjectARB(program);
		}
	}

	public void unbind() {
		if (!pre_opengl20) {
			// Program 0 leaves no program current; the ARB branch does the same through the
			// extension.
			glUseProgram(0);
		} else {
			ARBShaderObjects.glUseProgramObjectARB(0);
		}
	}

	// Initialize Uniforms
	public int initUniform(String name) {
		// Returns a position in value_ids rather than the GL location; for example, after two
		// initInOut calls the first uniform registered gets index 2. An inactive or unknown name
		// stores location -1.
		int location = 0;
		if (!pre_opengl20) {
			location = glGetUniformLocation(program, name);
		} else {
			location = ARBShaderObjects.glGetUniformLocationARB(program, name);
		}
		value_ids.add(location);
		if (debug)
			System.out.println("Added: " + name + " at "
					+ (value_ids.size() - 1) + " location: " + location);
		return (value_ids.size() - 1);
	}

	// Initialize In/Out
	public int initInOut(String name) {
		// Same index scheme as initUniform, but the stored value is an attribute location.
		int location = 0;
		if (!pre_opengl20) {
			location = glGetAttribLocation(program, name);
		} else {
			location = ARBVertexShader.glGetAttribLocationARB(program, name);
		}
		value_ids.add(location);
		if (debug)
			System.out.println("Added: " + name + " at "
					+ (value_ids.size() - 1) + " location: " + location);
		return (value_ids.size() - 1);
	}

	public int getInOut(int position_in_location_array) {
		// Turns an index from initUniform or initInOut back into its GL location; an index never
		// handed out throws IndexOutOfBoundsException.
		return value_ids.get(position_in_location_array);
	}

	/// methods used to send parameters to the GLSL program
	public void setValue1i(int position_in_location_array, int value) {
		// Writes to whichever program is current, so bind must come first; a stored location of -1
		// makes GL ignore the write.
		if (!pre_opengl20) {
			glUniform1i(value_ids.get(position_in_location_array), value);
		} else {
			ARBShaderObjects.glUniform1iARB(
					value_ids.get(position_in_location_array), value);
		}
	}
	
	public void setValue1f(int position_in_location_array, float value) {
		if (!pre_opengl20) {
			GL20.glUniform1f(value_ids.get(position_in_location_array), value);
		} else {
			ARBShaderObjects.glUniform1fARB(
					value_ids.get(position_in_location_array), value);
		}
	}

	// to pass float vector 2
	public void setValueVec2f(int position_in_location_array, float x, float y) {
		if (!pre_opengl20) {
			glUniform2f(value_ids.get(position_in_location_array), x, y);
		} else {
			ARBShaderObjects.glUniform2fARB(
					value_ids.get(position_in_location_array), x, y);
		}
	}

	// for passing float vector 3
	public void setValueVec3f(int position_in_location_array, float x, float y,
			float z) {
		if (!pre_opengl20) {
			glUniform3f(value_ids.get(position_in_location_array), x, y, z);
		} else {
			ARBShaderObjects.glUniform3fARB(
					value_ids.get(position_in_location_array), x, y, z);
		}
	}

	// for passing float vector 4
	public void setValueVec4f(int position_in_location_array, float x, float y,
			float z, float w) {
		if (!pre_opengl20) {
			glUniform4f(value_ids.get(position_in_location_array), x, y, z, w);
		} else {
			ARBShaderObjects.glUniform4fARB(
					value_ids.get(position_in_location_array), x, y, z, w);
		}
	}

	// for passing 3x3 float matrix
	public void setValueMat3f(int position_in_location_array, float[] value) {
		// Copies exactly the first 9 elements, and flip sets the limit to 9 so GL reads one 3x3
		// matrix; the true flag means the array is read row by row. A shorter array throws
		// ArrayIndexOutOfBoundsException.
		matrix.clear();
		for (int i = 0; i < 9; i++) {
			matrix.put(value[i]);
		}
		matrix.flip();
		if (!pre_opengl20) {
			glUniformMatrix3(value_ids.get(position_in_location_array), true,
					matrix);
		} else {
			ARBShaderObjects.glUniformMatrix3ARB(
					value_ids.get(position_in_location_array), true, matrix);
		}
	}

	public void setValueMat4x3f(int position_in_location_array,
			FloatBuffer value) {		
		// The caller's buffer is passed as given, so its position and limit must frame the 12
		// floats; the pre-2.0 branch only prints and sends nothing.
		if (!pre_opengl20) {
			GL21.glUniformMatrix4x3(value_ids.get(position_in_location_array),
					true, value);
		} else {
			System.out.println("Shader: 4x4 Matrix not implemented!");
		}
	}

	public void setValueMat4f(int position_in_location_array, FloatBuffer value) {
		if (!pre_opengl20) {
			// The caller's buffer is used as given and read as row-major because of the true
			// transpose flag.
			glUniformMatrix4(value_ids.get(position_in_location_array), true,
					value);
		} else {
			ARBShaderObjects.glUniformMatrix4ARB(
					value_ids.get(position_in_location_array), true, value);
		}
	}
	
	// for passing 4x4 float matrix
	public void setValueMat4f(int position_in_location_array, float[] value) {
		// position(0) leaves the limit at the capacity of 16, so GL always reads 16 floats; an
		// array longer than 16 throws BufferOverflowException from put.
		matrix.clear();
		matrix.put(value);
		matrix.position(0);
		if (!pre_opengl20) {
			glUniformMatrix4(value_ids.get(position_in_location_array), true,
					matrix);
		} else {
			ARBShaderObjects.glUniformMatrix4ARB(
					value_ids.get(position_in_location_array), true, matrix);
		}
	}

	// for passing single float array
	public void setValueFloatArray(int position_in_location_array, float[] data) {
		// A new buffer sized to the array is allocated on each call, and glUniform1 sends all of
		// its remaining floats as one float-array uniform.
		FloatBuffer fData = BufferUtils.createFloatBuffer(data.length);
		fData.put(data);
		fData.flip();
		if (!pre_opengl20) {
			glUniform1(value_ids.get(position_in_location_array), fData);
		} else {
			ARBShaderObjects.glUniform1ARB(
					value_ids.get(position_in_location_array), fData);
		}
	}

	/**
	 * The base path given to the constructor, without any suffix.
	 */
	public String getName() {
		return name;
	}

}
