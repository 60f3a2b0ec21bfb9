// Stand-in for the device's OpenGL ES 2.0 driver, on the test class path only: a Robolectric
// shadow of GLES20 that compiles and links every shader, hands out object ids and answers
// glGetString. Nothing is drawn; calls it does not name stay no-ops.
package com.zalnomex.amazeball.host;

import android.opengl.GLES20;
import java.nio.IntBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowHostGLES20 {
    private static int nextId = 1;

    @Implementation
    protected static int glCreateShader(int type) {
        return nextId++;
    }

    @Implementation
    protected static int glCreateProgram() {
        return nextId++;
    }

    @Implementation
    protected static void glGenTextures(int n, int[] ids, int offset) {
        for (int i = 0; i < n; i++) ids[offset + i] = nextId++;
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] ids, int offset) {
        glGenTextures(n, ids, offset);
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int name, IntBuffer params) {
        // Unlike a real driver, every shader compiles here, and other queries give 0.
        params.put(params.position(), name == GLES20.GL_COMPILE_STATUS ? 1 : 0);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int name, IntBuffer params) {
        params.put(params.position(), name == GLES20.GL_LINK_STATUS ? 1 : 0);
    }

    @Implementation
    protected static void glGetIntegerv(int name, IntBuffer params) {
        // This is a fixed 8, where a real driver reports its own count.
        if (name == GLES20.GL_MAX_TEXTURE_IMAGE_UNITS) params.put(params.position(), 8);
    }

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_VERSION ? "OpenGL ES 2.0" : "";
    }
}
