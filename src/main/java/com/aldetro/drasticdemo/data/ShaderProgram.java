/*
 * Compiles a vertex and fragment GLSL pair into a GLES 2.0 program and caches the locations of
 * aPosition, aTextureCoord and sTexture. Every method calls GLES20 directly, so each must run on a
 * thread with a current GL context. setVertexAttributes ties the sampler to texture unit 0 and
 * points both attributes into the currently bound array buffer.
 */
package com.aldetro.drasticdemo.data;

import android.opengl.GLES20;

import com.aldetro.drasticdemo.ui.DebugLog;

public class ShaderProgram 
{   
    int textureLocation;
    int texCoordLocation;
    int positionLocation;
    int programId;
    private boolean linked;

    public ShaderProgram(String vs, String fs) 
    {
        programId = linkProgram(vs, fs);
        // linkProgram returns 0 for any compile, create or link failure, so a positive id means
        // the program linked.
        linked = (programId > 0);

		// Attribute locations stay -1 when linking fails; textureLocation is set only on success.
		texCoordLocation = -1;
		positionLocation = -1;

		if (linked) 
		{
			// Leaves this program current in GL after construction.
			GLES20.glUseProgram(programId);
			texCoordLocation = GLES20.glGetAttribLocation(programId, "aTextureCoord");
			positionLocation = GLES20.glGetAttribLocation(programId, "aPosition");
            textureLocation = GLES20.glGetUniformLocation(programId, "sTexture");
        }
    }
	
	private static int compileShader(int shaderType, String source) 
    {
        int shader = GLES20.glCreateShader(shaderType);        
        // glCreateShader returns 0 on failure, and that 0 is passed straight back.
        if (shader != 0) 
        {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            // On a compile error the info log is logged and the shader deleted, so callers only
            // ever see 0.
            if (compiled[0] == 0) 
            {
            	DebugLog.log("Could not compile shader " + shaderType + ":");
            	DebugLog.log(GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }
	
	private static int linkProgram(String vs, String fs) 
	{
		int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vs);
    	// A vertex failure returns before the fragment shader is compiled. A fragment failure
    	// deletes the already compiled vertex shader first.
    	if (vertexShader == 0)
    		return 0;

        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fs);
        if (fragmentShader == 0)
        {
        	GLES20.glDeleteShader(vertexShader);
        	return 0;
        }

        int program = GLES20.glCreateProgram();        
        // If glCreateProgram gives 0, attaching and linking are skipped and 0 is returned.
        if (program != 0) 
        {
            GLES20.glAttachShader(program, vertexShader);
            checkGlError("glAttachShader");
            GLES20.glAttachShader(program, fragmentShader);
            checkGlError("glAttachShader");
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // A failed link deletes the program, so the caller gets 0 rather than an unusable id.
            if (linkStatus[0] != GLES20.GL_TRUE) 
            {
            	GLES20.glDeleteProgram(program);
            	return 0;
            }
        }                
        return program;		 			
	}
	
	private static void checkGlError(String op) 
    {
        int error;
        // glGetError returns one queued error per call, so the loop drains them all until
        // GL_NO_ERROR.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) 
        	DebugLog.log(op + ": glError: " + error);
    }

	public int getUniformLocation(String name)
	{
		// Makes the program current before the lookup, and it stays current afterwards.
		GLES20.glUseProgram(programId);
		return GLES20.glGetUniformLocation(programId, name);
	}
	
	public void use()
	{
		GLES20.glUseProgram(programId);
	}
	
	public void setVertexAttributes(int vertexOffset, int texOffset)
	{
		GLES20.glUseProgram(programId);
		// Unit 0 is made active and the sTexture sampler is set to read from it.
		GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        GLES20.glUniform1i(textureLocation, 0);

		GLES20.glEnableVertexAttribArray(positionLocation);
		// Two floats per vertex, tightly packed (stride 0). The int offsets are byte offsets into
		// the array buffer bound at call time.
		GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexOffset);
		GLES20.glEnableVertexAttribArray(texCoordLocation);
		GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texOffset);		
	}
}
