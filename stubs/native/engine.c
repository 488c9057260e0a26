/* Stand-in for the native game engine's library (a whole engine is not rebuilt here): loading it is
 * all that AMTActivity.loadLibraries() asks of it. AMTRoot's native methods are answered by the
 * engine stand-in stubs/host/com/evriren/host/EngineStub.java. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
