/*
 * Runs an LWJGL display embedded in an AWT canvas on its own thread and, every frame, draws a
 * graph: a background quad, spline edges, faint straight hierarchy lines and node labels. Other
 * threads hand over a graph with setGraph, which holds the same lock as the frame body, and the
 * loop builds splines and uploads textures on the next frame. A left drag pans the view matrix, a
 * short press selects or clears the label under the cursor using collision boxes rebuilt each
 * frame, and the wheel scales the vertical axis. While a label is selected, only the splines
 * touching it are counted, and the count goes to the callback. terminate ends the loop, which then
 * destroys the display.
 */
package renderer;

import static org.lwjgl.opengl.GL11.*;

import com.cyvibex.callgraph.CallBackInterface;

import graph.ConnectionEdge;

import interaction.CollisionDetection;

import java.awt.Canvas;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;

import org.lwjgl.LWJGLException;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

import renderer.shader.ShaderCollection;

import tools.Matrix;

public class RenderThread extends Thread {
	/**
	 * A press released within 250 ms counts as a click that changes the selection; a longer press
	 * is only a drag.
	 */
	private final int CLICKTIMER = 250;
	/**
	 * Volatile because terminate is called from another thread while run polls it every frame.
	 */
	private volatile boolean running = true;

	private Canvas canvas;
	/**
	 * Set by the AWT event thread; the render loop reads it at the start of a frame and applies
	 * the new canvas size to the viewport.
	 */
	private boolean resized = false;
	private int sizeX,sizeY;

	private TextureCollection textures;	

	private TextRenderer textRender;

	private boolean graphInitialized;
	private boolean splineInitialized;


	/**
	 * Label positions stored as pairs, so label i sits at points[2*i], points[2*i+1].
	 */
	private float[] points;
	private String[] labels;
	/**
	 * Read only when drawMixed is on, to choose between the large and small text size.
	 */
	private boolean[] isLeaf;
	private ArrayList<ConnectionEdge> connections;
	private ArrayList<ConnectionEdge> hConnections;

	private ShaderCollection shaders;
	private VBO vbo;

	private SplineCollectionSelectable splines;

	/**
	 * Index into labels of the selected node, or -1 for none; setGraph resets it because indices
	 * from an old graph mean nothing in a new one.
	 */
	private int selection = -1;

	private CollisionDetection collDet = new CollisionDetection();

	private Matrix viewMatrix = new Matrix();

	private float textSize = 0.12f;
	private boolean drawMixed = false;
	/**
	 * True from the frame a left press is first seen until the frame it is released; time then
	 * holds the press start.
	 */
	private boolean pressTimed;
	private long time;

	private CallBackInterface cbi;


	public RenderThread(Canvas canvas, int sizeX, int sizeY, CallBackInterface cbi){
		this.canvas = canvas;
		graphInitialized = false;
		splineInitialized = false;
		canvas.addComponentListener(new ComponentListener() {

			@Override
			public void componentHidden(ComponentEvent arg0) {}

			@Override
			public void componentMoved(ComponentEvent arg0) {}

			@Override
			public void componentShown(ComponentEvent arg0) {}

			@Override
			public void componentResized(ComponentEvent arg0) {
				resized = true;
			}
		});

		this.sizeX = sizeX;
		this.sizeY = sizeY;


		points = new float[0];
		labels = new String[0];
		connections = new ArrayList<ConnectionEdge>();
		hConnections = new ArrayList<ConnectionEdge>();
		
		this.cbi = cbi;
	}


	//Initialize LWJGL
	private void init(){
		// The display must be parented to the canvas before Display.create(). Failures are only
		// printed, and setup carries on. X refuses a 0x0 window, so this waits until the canvas
		// has its native window and has been laid out.
		try {
			while(!canvas.isDisplayable() || canvas.getWidth() == 0 || canvas.getHeight() == 0)
				Thread.sleep(10);
			Display.setFullscreen(false);
			Display.setDisplayMode(new DisplayMode(sizeX, sizeY));
			Display.setParent(canvas);
		} catch (LWJGLException | InterruptedException e) {
			e.printStackTrace();
		}

		try {
			Display.create();
		} catch (LWJGLException e) {
			e.printStackTrace();
		}

		shaders  = new ShaderCollection();
		vbo = new VBO();
		textures = new TextureCollection();
		// VBO's constructor calls glGenBuffers, so these objects can only be made after
		// Display.create has given this thread a GL context.
		textRender = new TextRenderer("icons/font.png", textures,0);

		textures.addTextureQueue("test");

		glViewport(0,0,sizeX,sizeY);

		viewMatrix = new Matrix();
		// Starting view: shift then scale with a negative y factor, so graph y grows downward on
		// screen.
		viewMatrix.translate(new Vector2f(-0.9f, 1.05f));
		viewMatrix.scale(new Vector3f(1.5f, -2f, 1f));


		glEnable(GL_BLEND);
		glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA); 
		glHint(GL_LINE_SMOOTH_HINT, GL_NICEST);
		glEnable(GL_LINE_SMOOTH);
		glLineWidth(1.75f);

	}


	/**
	 * Replaces the texture collection and text renderer, so their textures are queued again and
	 * must be uploaded by the caller (run does so straight after). Each connection becomes one
	 * spline, tagged with its node labels so selection can filter it later.
	 */
	private void loadSpline(){
		textures = new TextureCollection();
		textRender = new TextRenderer("icons/font.png", textures,0);

		textures.addTextureQueue("test");

		splines = new SplineCollectionSelectable();
		for(int i = 0; i < connections.size(); i ++){
			float[] line = connections.get(i).path;
			splines.add2D(connections.get(i).nodes, line, textures, vbo);
		}
		System.out.println("RenderThread: number of splines "+connections.size());
	}


	/**
	 * Synchronized with the frame body, so all five arrays are swapped together; clearing
	 * splineInitialized makes the next frame rebuild the splines, and the collision boxes start
	 * empty until that frame draws the labels.
	 */
	public synchronized void setGraph(float[] points, String[] labels, boolean[] isLeaf, ArrayList<ConnectionEdge> connections, ArrayList<ConnectionEdge> hConnections){
		graphInitialized = true;
		splineInitialized = false;
		selection = -1;
	
		this.collDet = new CollisionDetection();

		this.time = System.currentTimeMillis();

		this.points = points;
		this.labels = labels;
		this.isLeaf = isLeaf;
		this.connections = connections;
		this.hConnections =  hConnections;
	}


	public void run(){
		init();
		while(running){

			if(resized){
				sizeX = canvas.getSize().width;
				sizeY = canvas.getSize().height;
				glViewport(0,0,sizeX,sizeY);
				resized = false;
			}

			// setGraph takes the same lock, so a frame never mixes the fields of two graphs.
			synchronized(this){
				// Runs once per graph handed in by setGraph, on this thread, because spline
				// buffers and textures need the GL context.
				if(graphInitialized && !splineInitialized){
					loadSpline();
					textures.uploadTextures();
					splineInitialized = true;
				}

				//Do opengl stuff here
				float[] currentMatrix = viewMatrix.getMatrix();
				if(graphInitialized){
					glDisable(GL11.GL_DEPTH_TEST);
					glMatrixMode(GL_PROJECTION);
					glLoadIdentity();
					glOrtho(-1, 1, -1, 1, 1, -1);
					glMatrixMode(GL_MODELVIEW);
					glLoadIdentity();

					// The quad below covers the whole -1..1 view, so the clear colour is painted
					// over.
					glClearColor(1,0,0,1);
					glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);


					glColor3f(0.98f, 1f, 1f);
					glDisable(GL_TEXTURE_2D);

					glBegin(GL_QUADS);
					glTexCoord2f(1, 0);
					glVertex2f(1, 1);
					glTexCoord2f(0, 0);
					glVertex2f(-1, 1);
					glTexCoord2f(0, 1);
					glVertex2f(-1, -1);
					glTexCoord2f(1, 1);
					glVertex2f(1, -1);
					glEnd();
				

					// With a selection, only splines whose labels include the selected one are
					// counted; without one, every spline is counted.
					if(selection == -1) {
						int count = splines.drawAll(currentMatrix,textures, shaders,vbo);
						cbi.setActiveEdgeCount(count);
					} else {
						int count = splines.drawAll(labels[selection],currentMatrix, textures, shaders,vbo);
						cbi.setActiveEdgeCount(count);
					}

					// Each path is a flat x,y list drawn as separate segments from point j to
					// point j+2; a path of 6 floats gives 2 segments, and fewer than 4 floats
					// gives none.
					for(int i = 0; i < hConnections.size(); i++){
						float[] line = hConnections.get(i).path;
						glDisable(GL_TEXTURE_2D);
						for(int j = 0; j < line.length-2; j += 2){
							glColor4f(0,0,0,0.15f);
							glBegin(GL_LINES);
							float pos[] = new float[]{line[j],line[j+1]};
							// Only matrix entries 0 and 3 (x scale and offset) and 5 and 7 (y
							// scale and offset) are applied; the start also moves right by 0.005
							// times the x scale.
							pos[0] = pos[0]*currentMatrix[0]+currentMatrix[3]+currentMatrix[0]*0.005f;
							pos[1] = pos[1]*currentMatrix[5]+currentMatrix[7];
							float pos1[] = new float[]{line[j+2],line[j+3]};
							pos1[0] = pos1[0]*currentMatrix[0]+currentMatrix[3];
							pos1[1] = pos1[1]*currentMatrix[5]+currentMatrix[7];

							Vector2f vec = new Vector2f(pos1[0]-pos[0], pos1[1]-pos[1]);
							// The segment start is pulled 0.05 toward its end, so each line begins
							// a little away from its node.
							vec.normalise().scale(0.05f);
							pos[0] += vec.x;
							pos[1] += vec.y;
							glVertex2f(pos[0],pos[1]);

							glVertex2f(pos1[0],pos1[1]);
							glEnd();
						}
					}	    		

					glEnable(GL_TEXTURE_2D);
					// Boxes are added in label order, so the index getCollisionIndex returns is a
					// label index.
					collDet.reset();
					glColor3f(0,0,0);
					for(int i = 0; i < labels.length ; i++){
						float pos[] = new float[]{points[2*i],points[2*i+1]};
						pos[0] = pos[0]*currentMatrix[0]+currentMatrix[3];
						pos[1] = pos[1]*currentMatrix[5]+currentMatrix[7];

						// Box is offset, width and height in view units; the height grows with
						// width/height of the canvas, e.g. 800x400 gives 2*0.022 = 0.044.
						collDet.addElement(new float[]{pos[0]+0.005f, pos[1]-0.013f, 0.09f, ((float)sizeX/sizeY)*0.022f});
						if(i == selection)
							glColor3f(0,0.7f,0.7f);

						// Mixed mode draws inner nodes at 0.2 and leaves at 0.085 and ignores
						// textSize; the last argument corrects for the canvas aspect.
						if(!drawMixed){
							textRender.draw_string(labels[i], pos[0]+0.005f, pos[1]-0.015f, textSize,(float)sizeY/sizeX);
						}
						else{
							if(!isLeaf[i])
								textRender.draw_string(labels[i], pos[0]+0.005f, pos[1]-0.015f, 0.2f,(float)sizeY/sizeX);
							else
								textRender.draw_string(labels[i], pos[0]+0.005f, pos[1]-0.015f, 0.085f,(float)sizeY/sizeX);
						}
						if(i == selection)
							glColor3f(0,0,0);
					}

				}

				if(Mouse.isButtonDown(0)){
					if(!pressTimed){
						time = System.currentTimeMillis();
						pressTimed = true;
					}
					float dx = Mouse.getDX();
					float dy = Mouse.getDY();
					// Mouse deltas in pixels are scaled down to view units, and the vertical step
					// is divided by viewMatrix.m11 so a drag moves labels by the same screen
					// distance at any vertical zoom.
					viewMatrix.translate(new Vector2f(dx/700f, -dy/500f*-1/viewMatrix.m11));
				}
				else{
					// On the release frame of a short press, the cursor is turned into -1..1 view
					// coordinates; e.g. x 600 on an 800-wide canvas gives 0.75, then 0.5.
					if(pressTimed && (System.currentTimeMillis() - time) < CLICKTIMER ){
						float x = (float)Mouse.getX()/sizeX;
						float y = (float)Mouse.getY()/sizeY;

						x = 2f*x-1;
						y = 2f*y-1;

						int newSelection = collDet.getCollisionIndex(new float[]{x,y}, new float[]{1,1});
						// Clicking the label already selected clears the selection.
						if(newSelection != selection)
							selection = newSelection;
						else 
							selection = -1;
					}
					pressTimed = false;
				}
			}
			// Wheel down stretches the vertical axis by 1.1 and wheel up shrinks it by 0.9, each
			// with translations before and after the scale; the horizontal axis is untouched.
			int dWheel= Mouse.getDWheel();
			if(dWheel != 0){
				if(dWheel < 0){
					viewMatrix.translate(new Vector2f(0,-0.5f));
					viewMatrix.scale(new Vector3f(1f, 1.1f, 1f));
					viewMatrix.translate(new Vector2f(0,0.5f));
					viewMatrix.translate(new Vector2f(0,-0.09090912f));
				}
				else if (dWheel > 0){

					viewMatrix.translate(new Vector2f(0,-0.5f));
					viewMatrix.scale(new Vector3f(1f, 0.9f, 1f));
					viewMatrix.translate(new Vector2f(0,0.5f));
					viewMatrix.translate(new Vector2f(0,0.111111164f));

				}
			}

			Display.update();
		}	

		Display.destroy();
	}


	/**
	 * The loop stops after the frame in progress, and run then destroys the display on its own
	 * thread.
	 */
	public void terminate(){
		running = false;
	}


	public void setTextSize(float size){
		this.textSize = size;
	}


	public void setDrawMixed(boolean isMixed){
		this.drawMixed = isMixed;
	}

	/**
	 * Forwards to the current splines, which exist only after the first graph has been loaded by
	 * the render loop.
	 */
	public void setSplineThickness(float thickness){
		splines.setSplineThickness(thickness);
	}
	
	public void setSplineContext(boolean context){
		splines.setEnableContext(context);
	}

}
