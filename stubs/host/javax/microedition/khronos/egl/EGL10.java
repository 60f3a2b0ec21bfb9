// Stand-in for the device's EGL10, on the test class path only: the members that libGDX's
// Android backend calls while it starts (see EGLContext beside it).
package javax.microedition.khronos.egl;

/**
 * Holds only six of the platform interface's methods and one constant.
 */
public interface EGL10 extends EGL {
    Object EGL_DEFAULT_DISPLAY = null;

    boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count);

    EGLContext eglGetCurrentContext();

    boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value);

    EGLDisplay eglGetDisplay(Object nativeDisplay);

    boolean eglInitialize(EGLDisplay display, int[] version);

    boolean eglTerminate(EGLDisplay display);
}
