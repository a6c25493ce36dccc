/*
 * Builds the geometry, shader program and textures for drawing the Earth, either as a flat quad or
 * as a textured sphere, and exposes the GL handles and mutable drawing parameters as public
 * fields. The constructor first fills vertex and index buffers for the chosen mesh. It then
 * compiles a high-precision fragment shader from raw resources and falls back to a
 * medium-precision one. Next it looks up every attribute and uniform, then loads the day and
 * night-lights textures. Theme mode 2 switches to the night-mode shaders and a theme-derived tint.
 */
package app.gl;

import android.content.Context;
import android.opengl.GLES20;

import com.drabemex.viewer_pro.R;

import app.core.AppLog;
import app.core.GlUtil;
import app.core.Theme;

import resources.RawResources;

import orbit.Vector3;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GlobeRenderer {
	
	public final int dayTexture;	
	public final int lightsTexture;
	
	public final int program;
	
	public final int textureUniform;
	public final int nightTextureUniform;
	public final int minCosUniform;
	
	public final int zoomUniform;
	public final int longitudeOffsetUniform;
	public final int latitudeOffsetUniform;
	
	public final int tintColorUniform;
	public final int tintColor;
	
	public final int stationColorUniform;
	public final int ringColorUniform;
	
	public final int mvpUniform;
	
	public final int positionAttr;
	public final int texCoordAttr;
	
	public final int sunDirUniform;
	
	public final int observerDirUniform;
	
	public final int meshType;
	
	public int indexCount;
	
	public FloatBuffer vertexBuffer;	
	public ShortBuffer indexBuffer;
	
	public Vector3 sunDirection = new Vector3(1.0, 0.0, 0.0);
	public Vector3 observerDirection = new Vector3(1.0, 0.0, 0.0);	
	public double minCos = 0.5;
	
	public double longitudeOffset = 0.0;
	public double latitudeOffset = 0.0;
	
	public double zoom = 1.0;
	

	public int ringColor = 0;
	

	public int stationColor = -1;

	public GlobeRenderer(Context context, int meshType) {
		
		this.meshType = meshType;
		
		// mesh type 1 is a full-screen quad, any other a sphere
		if (meshType == 1) {
			// Each vertex is five floats, position xyz then texture uv; v runs against y, so the
			// bottom corners (y -1) sample v 1 and the top corners v 0.
			vertexBuffer = GlUtil.createFloatBuffer(4 * 5).put(new float[] {
				
					-1.0f, -1.0f, 0.0f,
					0.0f, 1.0f,
					
					1.0f, -1.0f, 0.0f,
					1.0f, 1.0f,
					
					1.0f, 1.0f, 0.0f,
					1.0f, 0.0f,
					
					-1.0f, 1.0f, 0.0f,
					0.0f, 0.0f
						
				});
			((Buffer) vertexBuffer).position(0);
			// Two triangles, 0-1-2 and 0-2-3, cover the quad.
			indexBuffer = GlUtil.createShortBuffer(6).put(new short[] { 0, 1, 2, 0, 2, 3 });
			((Buffer) indexBuffer).position(0);
			indexCount = 6;
			
		} else {
		
			final int LATITUDE_SLICES = 31;
			final int LONGITUDE_SLICES = 64;
			
			
			// One extra row and column gives 32 latitude rows by 65 longitude columns, 2080
			// vertices; the last column repeats the first position so the seam gets its own u
			// value.
			vertexBuffer = GlUtil.createFloatBuffer(5 * (LATITUDE_SLICES + 1) * (LONGITUDE_SLICES + 1));
			
			for (int latSlice = 0; latSlice < LATITUDE_SLICES + 1; latSlice++) {
				float normalizedLatSlice = (float)latSlice / LATITUDE_SLICES;
				// Row 0 is latitude -π/2 (y -1, v 1) and row 31 is π/2 (y 1, v 0).
				float latitude = (float)((normalizedLatSlice - 0.5f) * Math.PI);
				float latSin = (float)Math.sin(latitude);
				for (int lonSlice = 0; lonSlice < LONGITUDE_SLICES + 1; lonSlice++) {
					float normalizedLonSlice = (float)lonSlice / LONGITUDE_SLICES;
					final float longitude = (float)(normalizedLonSlice * Math.PI * 2.0);
					double longitudeSin = Math.sin(longitude); // +-1.0
					float vertexX = (float)(Math.cos(latitude) * longitudeSin);
					float vertexY = latSin;
					float vertexZ = (float)(Math.cos(longitude) * Math.cos(latitude));
					
					// u is the longitude fraction plus 0.5, so it spans 0.5 to 1.5 instead of 0 to
					// 1.
					vertexBuffer
					.put(vertexX).put(vertexY).put(vertexZ)
					.put(normalizedLonSlice + 0.5f).put(1.0f - normalizedLatSlice);
					
				}
			}
			
			indexBuffer = GlUtil.createShortBuffer(LATITUDE_SLICES * LONGITUDE_SLICES * 6);
			// Rows start at 1 because each quad joins a row to the one below it; row 1, column 0
			// gives vertex 65, next 66, nextdown 0 and downnext 1, forming triangles 65-0-66 and
			// 0-1-66. The largest index, 2079, fits in a short.
			for (int latSlice = 1; latSlice < LATITUDE_SLICES + 1; latSlice++) {				
				for (int lonSlice = 0; lonSlice < LONGITUDE_SLICES; lonSlice++) {						
					short vertex = (short)(latSlice * (LONGITUDE_SLICES + 1) + lonSlice);					
					short next = (short)(vertex + 1);
					short nextdown = (short)(vertex - (LONGITUDE_SLICES + 1));
					short downnext = (short)(vertex - (LONGITUDE_SLICES + 1) + 1);					
					indexBuffer.put(vertex).put(nextdown).put(next).put(nextdown).put(downnext).put(next);									
					
				}
			}	
		

			((Buffer) vertexBuffer).position(0);
			((Buffer) indexBuffer).position(0);
			// 31 × 64 quads × 6 indices = 11904, the number the loop wrote.
			this.indexCount = LATITUDE_SLICES * LONGITUDE_SLICES * 6;
		}
		
		int shaderCode;
		
		boolean darkTheme = Theme.getThemeMode() == 2;
		
		shaderCode = darkTheme ? R.raw.orbit_nm_fs_highp : R.raw.orbit_fs_highp;	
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
		
		int programHandle = 0;
		try { 
			
			programHandle = GlUtil.createProgram(vs, RawResources.loadText(context, shaderCode));
		} catch(Exception ex) {
			AppLog.error("Failed to load highp fragment shader", ex);
		}
		
		// The handle stays 0 when loading or linking threw, because the exception is only logged,
		// and then the mediump variant is tried; if that fails too, program remains 0 and the
		// lookups below run against it.
		if (programHandle == 0) {
			shaderCode = darkTheme ? R.raw.orbit_nm_fs_mediump : R.raw.orbit_fs_mediump;
			try {
				programHandle = GlUtil.createProgram(vs, RawResources.loadText(context, shaderCode));
			} catch(Exception ex) {
				AppLog.error("Failed to load mediump fragment shader", ex);	
			}
		}				
	
		
		program = programHandle;
		positionAttr = GLES20.glGetAttribLocation(program, "a_Position");
		texCoordAttr = GLES20.glGetAttribLocation(program, "a_TexCoordinate");	
		
		mvpUniform = GLES20.glGetUniformLocation(program, "u_MvpMatrix");
		sunDirUniform = GLES20.glGetUniformLocation(program, "u_SunDir");
		observerDirUniform = GLES20.glGetUniformLocation(program, "u_ObserverDir");
		
		textureUniform = GLES20.glGetUniformLocation(program, "u_Texture");
		nightTextureUniform = GLES20.glGetUniformLocation(program, "u_NightTexture");
	    
		minCosUniform = GLES20.glGetUniformLocation(program, "u_MinCos");
		
		longitudeOffsetUniform = GLES20.glGetUniformLocation(program, "u_LongitudeOffset");
		latitudeOffsetUniform = GLES20.glGetUniformLocation(program, "u_LatitudeOffset");
		zoomUniform = GLES20.glGetUniformLocation(program, "u_Zoom");
		
		stationColorUniform = GLES20.glGetUniformLocation(program, "u_StationColor");
		ringColorUniform = GLES20.glGetUniformLocation(program, "u_RingColor");
	
	    // Only the night-mode shaders get the tint uniform looked up; otherwise the field is 0.
	    tintColorUniform = darkTheme ? GLES20.glGetUniformLocation(program, "u_TintColor") : 0;
		
	    dayTexture = GlUtil.loadTextureDownsampled(context, R.drawable.day);
		lightsTexture = GlUtil.loadTextureDownsampled(context, R.drawable.lights);
		
		// The light theme uses opaque white.
		tintColor = darkTheme ? Theme.getInstance().textColorPrimary : 0xFFFFFFFF;					
	}

	
}
