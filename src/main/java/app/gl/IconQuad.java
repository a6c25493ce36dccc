/*
 * Holds one textured quad that shows a single icon cut from a 4x4 icon atlas, multiplied by a
 * color uniform. The constructor builds six indices for two triangles, then fills four five-float
 * vertices (xyz, then uv) through fillVertices. It then compiles a texture-times-color program and
 * loads the atlas unscaled. The three preallocated identity matrices give callers space to compose
 * transforms without allocating. fillVertices is static and takes the buffer, so the same vertex
 * buffer can be refilled when the icon or frame changes.
 */
package app.gl;

import android.content.Context;
import android.opengl.GLES20;

import com.drabemex.viewer_pro.R;

import app.core.GlUtil;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class IconQuad {

	/**
	 * Preallocated 16-float arrays that callers overwrite with their own transforms.
	 */
	public final float[] modelMatrix = {
			1.0f, 0.0f, 0.0f, 0.0f,
			0.0f, 1.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 1.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 1.0f };
	public final float[] transposedMatrix = {
			1.0f, 0.0f, 0.0f, 0.0f,
			0.0f, 1.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 1.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 1.0f };
	public final float[] mvpMatrix = {
			1.0f, 0.0f, 0.0f, 0.0f,
			0.0f, 1.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 1.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 1.0f };
	public final FloatBuffer vertexBuffer;
	public final ShortBuffer indexBuffer;
	
	public final float width;
	public final float height;
	
	public final int mode;
	
	public final int program;
	
	public final int positionAttr;
	public final int texCoordAttr;
	
	public final int mvpUniform;
	public final int textureUniform;
	public final int colorUniform;
	
	public final int iconTexture;
	
	/**
	 * Mutable; the vertex buffer only shows a new value once fillVertices is run again with it.
	 */
	public int iconIndex;
	
	public int color;
	
	public IconQuad(Context context, int mode, int iconIndex, int frame, float width, float height) {
		this.mode = mode;
		this.iconIndex = iconIndex;		
		this.width = width;
		this.height = height;
		this.indexBuffer = GlUtil.createShortBuffer(6).put(new short[] { 0, 1, 2, 0, 2, 3 });	
		this.vertexBuffer = GlUtil.createFloatBuffer(4 * 5);
		fillVertices(vertexBuffer, frame, this.iconIndex);
		
		String vs = 
				"uniform mat4 u_MvpMatrix;\n" +
				"\n" +
				"attribute vec4 a_Position;\n" +
				"attribute vec2 a_TexCoordinate;\n" +
				"\n" +
				"varying vec2 v_TexCoordinate;\n" +
				"\n" + 
		    	"void main () {\n" +
		    	"   gl_Position = u_MvpMatrix * a_Position;\n" +
		    	"   v_TexCoordinate = a_TexCoordinate;\n" +
		    	"}";
		
		String fs = 
				"precision mediump float;\n" +
				"\n" + 
				"uniform sampler2D u_Texture;\n" +
				"uniform vec4 u_Color;\n" +
				"\n" +
				"varying vec2 v_TexCoordinate;\n" +
				"\n" +
				"void main () {\n" +
				"\tgl_FragColor = texture2D(u_Texture, v_TexCoordinate) * u_Color;\n" +
				"}\n";
		
		this.program = GlUtil.createProgram(vs, fs);
		
		this.positionAttr = GLES20.glGetAttribLocation(program, "a_Position");
		this.texCoordAttr = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		this.mvpUniform = GLES20.glGetUniformLocation(program, "u_MvpMatrix");
		this.textureUniform = GLES20.glGetUniformLocation(program, "u_Texture");
		
		this.colorUniform = GLES20.glGetUniformLocation(program, "u_Color");
		
		this.iconTexture = GlUtil.loadTextureUnscaled(context, R.drawable.gl_icons);						
	}
	
	// The icon atlas is a 4x4 grid; frame 2 puts the quad above the origin.
	public static void fillVertices(FloatBuffer buffer, int frame, int iconIndex) {
		
		// Icon n sits in column n % 4 and row n / 4, counted from the top. For example, icon 6 is
		// column 2, row 1, giving u 0.5 to 0.75 and v 0.75 down to 0.5. Indices 0 to 15 stay
		// inside the atlas; 16 would give v 0 to -0.25.
		float xSlice = (float)(iconIndex % 4);
		float ySlice = (float)(iconIndex / 4);
		
		float uLeft = xSlice * 0.25f;
		float uRight = uLeft + 0.25f;
		float vUp = 1.0f - ySlice * 0.25f;
		float vDown = vUp - 0.25f;
		
		float[] vertexData = new float[5 * 4];
		
		if (frame == 2) {									
			
			// Bottom corners take vUp and top corners vDown, so v falls as y rises, as in the
			// centered branch.
			vertexData[5 * 0 + 0] = -1.0f;
			vertexData[5 * 0 + 1] = 0.0f;
			vertexData[5 * 0 + 2] = 0.0f;
			vertexData[5 * 0 + 3] = uLeft;
			vertexData[5 * 0 + 4] = vUp;
			
			vertexData[5 * 1 + 0] = 1.0f;
			vertexData[5 * 1 + 1] = 0.0f;
			vertexData[5 * 1 + 2] = 0.0f;
			vertexData[5 * 1 + 3] = uRight;
			vertexData[5 * 1 + 4] = vUp;
			
			vertexData[5 * 2 + 0] = 1.0f;
			vertexData[5 * 2 + 1] = 2.0f;
			vertexData[5 * 2 + 2] = 0.0f;
			vertexData[5 * 2 + 3] = uRight;
			vertexData[5 * 2 + 4] = vDown;
			
			vertexData[5 * 3 + 0] = -1.0f;
			vertexData[5 * 3 + 1] = 2.0f;
			vertexData[5 * 3 + 2] = 0.0f;
			vertexData[5 * 3 + 3] = uLeft;
			vertexData[5 * 3 + 4] = vDown;
		
		} else {
			
			// Any other frame centers the quad, spanning -1 to 1 on both axes.
			vertexData[5 * 0 + 0] = -1.0f;
			vertexData[5 * 0 + 1] = -1.0f;
			vertexData[5 * 0 + 2] = 0.0f;
			vertexData[5 * 0 + 3] = uLeft;
			vertexData[5 * 0 + 4] = vUp;
			
			vertexData[5 * 1 + 0] = 1.0f;
			vertexData[5 * 1 + 1] = -1.0f;
			vertexData[5 * 1 + 2] = 0.0f;
			vertexData[5 * 1 + 3] = uRight;
			vertexData[5 * 1 + 4] = vUp;
			
			vertexData[5 * 2 + 0] = 1.0f;
			vertexData[5 * 2 + 1] = 1.0f;
			vertexData[5 * 2 + 2] = 0.0f;
			vertexData[5 * 2 + 3] = uRight;
			vertexData[5 * 2 + 4] = vDown;
			
			vertexData[5 * 3 + 0] = -1.0f;
			vertexData[5 * 3 + 1] = 1.0f;
			vertexData[5 * 3 + 2] = 0.0f;
			vertexData[5 * 3 + 3] = uLeft;
			vertexData[5 * 3 + 4] = vDown;			
		}
		
		((Buffer) buffer).position(0);
		// Writes from position 0 and leaves the position at 20, after the data, so the position
		// must be reset before GL reads the buffer.
		buffer.put(vertexData);
	}
}
