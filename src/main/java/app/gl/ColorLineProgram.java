/*
 * Compiles a GL program that draws geometry with a per-vertex color under one
 * model-view-projection matrix. It keeps the program's attribute and uniform locations alongside
 * two direct buffers for a caller to fill. All GL calls happen in the constructor, so it has to
 * run where a GL context is current.
 */
package app.gl;

import android.opengl.GLES20;

import app.core.GlUtil;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class ColorLineProgram {
	
		
	public final int mode;
	
	public final int program;
	
	public final int positionAttr;
	public final int colorAttr;
	
	
	public final int mvpUniform;
	
	public final FloatBuffer vertexBuffer;
	
	public final ByteBuffer byteBuffer;
	
	public long timestamp;
	
	public ColorLineProgram(int mode) {
		this.mode = mode;
		
		String vs = 
				"uniform mat4 u_MvpMatrix;\n" +
				"\n" +
				"attribute vec4 a_Position;\n" +
				"attribute vec4 a_Color;\n" +
				"\n" +
				"varying vec4 v_Color;\n" +
				"\n" + 
		    	"void main () {\n" +
		    	"   v_Color = a_Color;\n" +
		    	"   gl_Position = u_MvpMatrix * a_Position;\n" +
		    	"}";
		
		String fs = 
				"precision mediump float;\n" +
				"\n" + 

				"varying vec4 v_Color;\n" +
				"\n" +
				"void main () {\n" +
				"   gl_FragColor = v_Color;\n" +
				"}\n";
		
		final int program = GlUtil.createProgram(vs, fs);
		
		this.program = program;
		// Each lookup uses a name declared in the shader strings above; GL returns -1 for a name
		// the linked program does not use.
		this.mvpUniform = GLES20.glGetUniformLocation(program, "u_MvpMatrix");
		
		this.positionAttr = GLES20.glGetAttribLocation(program, "a_Position");	
		this.colorAttr = GLES20.glGetAttribLocation(program, "a_Color");
		
		// Both buffer sizes are fixed and do not depend on the mode.
		this.vertexBuffer = GlUtil.createFloatBuffer(2994);
		this.byteBuffer = ByteBuffer.allocateDirect(3992);
	}
}
