// Stand-in for the device's EGLContext, on the test class path only: android-all's own calls
// native code when it loads, which the JVM host here does not have. Its EGL reports one config.
package javax.microedition.khronos.egl;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = new EGL10() {
        public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
            // This reports one config but writes nothing into configs, unlike a real EGL.
            count[0] = 1;
            return true;
        }

        public EGLContext eglGetCurrentContext() {
            return null;
        }

        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
            // Every attribute reads 0, unlike a real EGL.
            value[0] = 0;
            return true;
        }

        public EGLDisplay eglGetDisplay(Object nativeDisplay) {
            return null;
        }

        public boolean eglInitialize(EGLDisplay display, int[] version) {
            return true;
        }

        public boolean eglTerminate(EGLDisplay display) {
            return true;
        }
    };

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }
}
