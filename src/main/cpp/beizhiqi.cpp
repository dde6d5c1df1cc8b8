// libbeizhiqi: the native methods of tech.quarirex.beizhiqi.Bridge, over llama.cpp.
#include <jni.h>

#include <string>
#include <vector>

#include "llama.h"

namespace {

struct Engine {
    llama_model * model;
    llama_context * ctx;
    llama_sampler * smpl;
    int n_past;
    std::string pending; // the bytes of a character that is not whole yet
};

Engine * engine(jlong h) { return reinterpret_cast<Engine *>(h); }

// Java strings cross as UTF-8 bytes through String.getBytes and new String(byte[], charset).
std::string utf8(JNIEnv * env, jstring s) {
    jclass cls = env->GetObjectClass(s);
    jmethodID get = env->GetMethodID(cls, "getBytes", "(Ljava/lang/String;)[B");
    auto bytes = (jbyteArray) env->CallObjectMethod(s, get, env->NewStringUTF("UTF-8"));
    std::string out(env->GetArrayLength(bytes), '\0');
    env->GetByteArrayRegion(bytes, 0, (jsize) out.size(), reinterpret_cast<jbyte *>(&out[0]));
    return out;
}

jstring jstr(JNIEnv * env, const std::string & s) {
    jbyteArray bytes = env->NewByteArray((jsize) s.size());
    env->SetByteArrayRegion(bytes, 0, (jsize) s.size(), reinterpret_cast<const jbyte *>(s.data()));
    jclass cls = env->FindClass("java/lang/String");
    jmethodID init = env->GetMethodID(cls, "<init>", "([BLjava/lang/String;)V");
    return (jstring) env->NewObject(cls, init, bytes, env->NewStringUTF("UTF-8"));
}

// How many bytes at the start of s form whole UTF-8 characters.
size_t whole(const std::string & s) {
    size_t n = s.size();
    for (size_t back = 1; back <= 4 && back <= n; back++) {
        auto c = (unsigned char) s[n - back];
        if ((c & 0xC0) == 0x80) continue;               // a continuation byte
        size_t len = c >= 0xF0 ? 4 : c >= 0xE0 ? 3 : c >= 0xC0 ? 2 : 1;
        return len > back ? n - back : n;
    }
    return n;
}

} // namespace

extern "C" {

JNIEXPORT jlong JNICALL
Java_tech_quarirex_beizhiqi_Bridge_nativeInit(JNIEnv * env, jobject, jstring path, jint nCtx, jint nThreads) {
    static bool backend = (llama_backend_init(), true);
    (void) backend;
    llama_model * model = llama_model_load_from_file(utf8(env, path).c_str(), llama_model_default_params());
    if (!model) return 0;
    llama_context_params cp = llama_context_default_params();
    cp.n_ctx = cp.n_batch = (uint32_t) nCtx;
    cp.n_threads = cp.n_threads_batch = nThreads;
    llama_context * ctx = llama_init_from_model(model, cp);
    if (!ctx) { llama_model_free(model); return 0; }
    return reinterpret_cast<jlong>(new Engine{model, ctx, llama_sampler_init_greedy(), 0, ""});
}

JNIEXPORT void JNICALL
Java_tech_quarirex_beizhiqi_Bridge_nativeSetSampler(JNIEnv *, jobject, jlong h, jfloat temp, jint seed) {
    Engine * e = engine(h);
    llama_sampler_free(e->smpl);
    if (temp <= 0) { e->smpl = llama_sampler_init_greedy(); return; }
    e->smpl = llama_sampler_chain_init(llama_sampler_chain_default_params());
    llama_sampler_chain_add(e->smpl, llama_sampler_init_temp(temp));
    llama_sampler_chain_add(e->smpl, llama_sampler_init_dist((uint32_t) seed));
}

JNIEXPORT jint JNICALL
Java_tech_quarirex_beizhiqi_Bridge_nativePrompt(JNIEnv * env, jobject, jlong h, jstring prompt) {
    Engine * e = engine(h);
    llama_memory_clear(llama_get_memory(e->ctx), true);
    llama_sampler_reset(e->smpl);
    e->n_past = 0;
    e->pending.clear();
    std::string text = utf8(env, prompt);
    const llama_vocab * vocab = llama_model_get_vocab(e->model);
    std::vector<llama_token> tokens(text.size() + 2);
    int n = llama_tokenize(vocab, text.c_str(), (int32_t) text.size(), tokens.data(), (int32_t) tokens.size(), true, true);
    if (n <= 0 || n > (int) llama_n_ctx(e->ctx)) return -1;
    if (llama_decode(e->ctx, llama_batch_get_one(tokens.data(), n)) != 0) return -1;
    e->n_past = n;
    return n;
}

JNIEXPORT jstring JNICALL
Java_tech_quarirex_beizhiqi_Bridge_nativeStep(JNIEnv * env, jobject, jlong h) {
    Engine * e = engine(h);
    const llama_vocab * vocab = llama_model_get_vocab(e->model);
    while (e->n_past < (int) llama_n_ctx(e->ctx)) {
        llama_token tok = llama_sampler_sample(e->smpl, e->ctx, -1);
        if (llama_vocab_is_eog(vocab, tok)) break;
        if (llama_decode(e->ctx, llama_batch_get_one(&tok, 1)) != 0) break;
        e->n_past++;
        char buf[256];
        int len = llama_token_to_piece(vocab, tok, buf, sizeof buf, 0, false);
        if (len > 0) e->pending.append(buf, len);
        size_t n = whole(e->pending);
        if (n == 0) continue;
        std::string piece = e->pending.substr(0, n);
        e->pending.erase(0, n);
        return jstr(env, piece);
    }
    return jstr(env, "");
}

JNIEXPORT jstring JNICALL
Java_tech_quarirex_beizhiqi_Bridge_nativeEngineInfo(JNIEnv * env, jobject, jlong h) {
    char desc[128];
    llama_model_desc(engine(h)->model, desc, sizeof desc);
    return jstr(env, std::string("llama.cpp ") + desc);
}

JNIEXPORT void JNICALL
Java_tech_quarirex_beizhiqi_Bridge_nativeFree(JNIEnv *, jobject, jlong h) {
    Engine * e = engine(h);
    llama_sampler_free(e->smpl);
    llama_free(e->ctx);
    llama_model_free(e->model);
    delete e;
}

} // extern "C"
