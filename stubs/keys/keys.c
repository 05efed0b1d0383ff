/* Stand-in for the app's native "keys" library: getApiKey() returns the setting STUB_API_KEY
 * (system property, else environment variable, else "local-test-key"). No real key is here. */
#include <jni.h>
#include <stdlib.h>

static jstring api_key(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "STUB_API_KEY"));
    if (value != NULL) return value;
    const char *from_env = getenv("STUB_API_KEY");
    return (*env)->NewStringUTF(env, from_env != NULL ? from_env : "local-test-key");
}

JNIEXPORT jstring JNICALL
Java_mob_exchange_tech_conn_data_network_rest_datasource_account_refresh_SessionClient_getApiKey(JNIEnv *env, jobject self) {
    return api_key(env);
}

JNIEXPORT jstring JNICALL
Java_mob_exchange_tech_conn_data_network_rest_datasource_account_refresh_interceptor_SessionInterceptor_getApiKey(JNIEnv *env, jobject self) {
    return api_key(env);
}
