/*
 * Prepares the GL program, icon atlas texture and theme colors for drawing satellites as textured
 * quads whose color comes from a per-vertex magnitude. The vertex shader projects each position
 * with the MVP matrix and then adds a per-vertex offset in clip space. The satellites array and
 * the vertex, texture-coordinate and index buffers are public and start empty, for a caller to
 * replace together. createIndexBuffer builds indices for a given quad count. apparentMagnitude
 * adjusts a satellite's base magnitude by distance.
 */
package app.gl;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;

import com.drabemex.viewer_pro.R;

import orbit.Satellite;

import app.core.GlUtil;
import app.core.Theme;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class StarRenderer {
	
	public final int style;	
	
	public final int program;
	
	public final float scaleX;
	public final float scaleY;
	
	public final int positionAttr;
	public final int texCoordAttr;
	public final int offsetAttr;
	public final int magnitudeAttr;
	
	public final int mvpUniform;
	
	public final int textureUniform;
	public final int lightColorUniform;
	public final int shadowColorUniform;
	public final int radioColorUniform;
	
	public final int iconTexture;
	
	public final float[] lightColor;
	public final float[] shadowColor;
	public final float[] radioColor;

	/**
	 * Starts with no satellites and zero-size buffers, so drawing before any data is loaded covers
	 * nothing.
	 */
	public Satellite[] satellites = new Satellite[0];

	public ShortBuffer indexBuffer = createIndexBuffer(0);	
	public FloatBuffer vertexBuffer = GlUtil.createFloatBuffer(0);
	public FloatBuffer texCoordBuffer = GlUtil.createFloatBuffer(0);
	
	public StarRenderer(Context context, int style, float scaleX, float scaleY) {
		this.style = style;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		
		// NaN fails every comparison, so the helper is true only for NaN, and those vertices take
		// the radio color. Otherwise magnitude 8 maps to the shadow color and 3.5 to the light
		// color, clamped, with a square-root curve. For example, 5.75 gives 0.5, then about 0.71
		// toward the light color.
		String vs = 
				"uniform mat4 u_MvpMatrix;\n" +
				"\n" +
				"uniform vec4 u_LightColor;\n" +
				"uniform vec4 u_ShadowColor;\n" +
				"uniform vec4 u_RadioColor;\n" +
				"\n" +
				"attribute vec3 a_Position;\n" +
			    "attribute vec2 a_TexCoordinate;\n" +
			    "attribute vec2 a_Offset;\n" +
			    "attribute float a_Magnitude;\n" +
				"\n" +
				"varying vec4 v_Position;\n" +
			    "varying vec2 v_TexCoordinate;\n" +
			    "varying vec4 v_Color;\n" +
			    "\n" + 
			    "bool isnan(float val) {\n" +
			    "   return (val < 0.0 || 0.0 < val || val == 0.0) ? false : true;\n" +
			    "}\n" +
			    "\n" +
		    	"void main () {\n" +
			    "   if (isnan(a_Magnitude)) {\n" +
		    	"      v_Color = u_RadioColor;\n" +
			    "   } else {\n" +
		    	"      float min = 8.0;\n" +
		    	"      float max = 3.5;\n" +
			    "      float fak = (a_Magnitude - min) / (max - min);\n" +
		    	"      fak = clamp(fak, 0.0, 1.0);\n" +
			    "      fak = pow(fak, 0.5);\n" +
		    	"      v_Color = mix(u_ShadowColor, u_LightColor, fak);\n" +
		    	"   }\n" +
		    	"   \n" +
		    	"   v_Position = u_MvpMatrix * vec4(a_Position, 1.0);\n" +
		    	"   gl_Position = v_Position + vec4(a_Offset, 0.0, 0.0);\n" +
			    "   v_TexCoordinate = a_TexCoordinate;\n" +
		    	"}";
		
		String fs = 
				"precision mediump float;\n" +
				"\n" + 
				"uniform sampler2D u_Texture;\n" +
				"\n" + 
				"varying vec4 v_Position;\n" +
				"varying vec2 v_TexCoordinate;\n" +
				"varying vec4 v_Color;\n" +
				"\n" +
				"void main () {\n" +
				"\tgl_FragColor = texture2D(u_Texture, v_TexCoordinate) * v_Color;\n" +
				"}\n";
		
		program = GlUtil.createProgram(vs, fs);
		
		positionAttr = GLES20.glGetAttribLocation(program, "a_Position");	
		texCoordAttr = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		offsetAttr = GLES20.glGetAttribLocation(program, "a_Offset");
		magnitudeAttr = GLES20.glGetAttribLocation(program, "a_Magnitude");
		
		mvpUniform = GLES20.glGetUniformLocation(program, "u_MvpMatrix");
		
		textureUniform = GLES20.glGetUniformLocation(program, "u_Texture");
		lightColorUniform = GLES20.glGetUniformLocation(program, "u_LightColor");
		shadowColorUniform = GLES20.glGetUniformLocation(program, "u_ShadowColor");
		radioColorUniform = GLES20.glGetUniformLocation(program, "u_RadioColor");
		
		this.iconTexture = GlUtil.loadTextureUnscaled(context, R.drawable.gl_icons);		
		
		Theme theme = Theme.getInstance();

		// Theme colors are ARGB ints split into 0..1 floats in RGBA order, e.g. a channel of 255
		// becomes 1.0.
		lightColor = new float[] {
				(float)Color.red(theme.brightColor) / 255.0f, 
				(float)Color.green(theme.brightColor) / 255.0f,
				(float)Color.blue(theme.brightColor) / 255.0f,
				(float)Color.alpha(theme.brightColor) / 255.0f };
		
		shadowColor = new float[] {
				(float)Color.red(theme.nightMutedAltColor) / 255.0f, 
				(float)Color.green(theme.nightMutedAltColor) / 255.0f,
				(float)Color.blue(theme.nightMutedAltColor) / 255.0f,
				(float)Color.alpha(theme.nightMutedAltColor) / 255.0f };
		
		radioColor = new float[] {
				(float)Color.red(theme.subtitleColor) / 255.0f, 
				(float)Color.green(theme.subtitleColor) / 255.0f,
				(float)Color.blue(theme.subtitleColor) / 255.0f,
				(float)Color.alpha(theme.subtitleColor) / 255.0f };								
	}
	
	/**
	 * Quad q uses vertices 4q to 4q+3 as triangles (4q, 4q+1, 4q+2) and (4q, 4q+2, 4q+3). Indices
	 * are shorts, so 8192 quads is the most that fit before they wrap. quadCount 0 yields an empty
	 * buffer. The buffer comes back with its position after the written indices.
	 */
	public static ShortBuffer createIndexBuffer (int quadCount) {
		short[] indices = new short[6 * quadCount];
		{
			int pos = 0;
			
			for (int quad = 0; quad < quadCount; quad++) {
				int base = quad * 4;
				
				indices[pos++] = (short)(base + 0);
				indices[pos++] = (short)(base + 1);
				indices[pos++] = (short)(base + 2);
				indices[pos++] = (short)(base + 0);
				indices[pos++] = (short)(base + 2);
				indices[pos++] = (short)(base + 3);
			}
		}		
		return GlUtil.createShortBuffer(indices.length).put(indices);
	}
	
	public static float apparentMagnitude(Satellite satellite, double r) {
		
		// Adds 2.5·log10(r²), i.e. 5·log10 of r once divided by 1000. r 1000 adds 0, r 10000 adds
		// 5, and r 0 gives negative infinity.
		final double LOG_SCALE = 2.5;
		r /= 1000.0f;
		return satellite.magnitude + (float)(LOG_SCALE * Math.log10(r * r));
	}	
}
