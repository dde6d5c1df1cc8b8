/*
 * Writes a tiny llama GGUF model to disk and drives the engine through the bridge: loading,
 * reporting, streaming replies, stopping, reloading while a reply runs, and teardown.
 * writeTinyModel packs the header, metadata, tensor table and weights into one little-endian
 * buffer, in file order. reply starts a generation, may stop it at once, then collects the onToken
 * pieces the page receives until that reply's onDone. Every test therefore waits on page callbacks
 * rather than on the engine.
 */
package tech.quarirex.beizhiqi

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Writes a tiny llama model as GGUF: one block, embedding 16, two heads, random F32 weights. */
fun writeTinyModel(file: File) {
    // Ids 0 to 5 are special; the 95 printable ASCII characters follow, with space written as "▁",
    // so the vocabulary has 101 entries.
    val tokens = listOf("<unk>", "<s>", "</s>", "<|im_start|>", "<|im_end|>", "<0x0A>") +
        (0x20..0x7e).map { if (it == 0x20) "▁" else it.toChar().toString() }
    // One type per token, in the same order, so this list also has 101 entries.
    val types = listOf(2, 3, 3, 3, 3, 6) + List(95) { 1 }
    val (embd, ff, vocab) = Triple(16L, 32L, tokens.size.toLong())
    val tensors = listOf("token_embd.weight" to listOf(embd, vocab), "output_norm.weight" to listOf(embd),
        "output.weight" to listOf(embd, vocab), "blk.0.attn_norm.weight" to listOf(embd),
        "blk.0.attn_q.weight" to listOf(embd, embd), "blk.0.attn_k.weight" to listOf(embd, embd),
        "blk.0.attn_v.weight" to listOf(embd, embd), "blk.0.attn_output.weight" to listOf(embd, embd),
        "blk.0.ffn_norm.weight" to listOf(embd), "blk.0.ffn_gate.weight" to listOf(embd, ff),
        "blk.0.ffn_down.weight" to listOf(ff, embd), "blk.0.ffn_up.weight" to listOf(embd, ff))
    // 1 MiB is ample; only the bytes actually written go to the file.
    val b = ByteBuffer.allocate(1 shl 20).order(ByteOrder.LITTLE_ENDIAN)
    // A string is its 64-bit byte length then its bytes; a key is such a string followed by its
    // value's type code.
    fun str(s: String) { val a = s.toByteArray(); b.putLong(a.size.toLong()); b.put(a) }
    fun key(k: String, type: Int) { str(k); b.putInt(type) }
    // The last count must match the pairs written below: 1 + 5 + 1 + 1 + 2 + 3 = 13; any mismatch
    // would misread the tensor table.
    b.putInt(0x46554747).putInt(3).putLong(tensors.size.toLong()).putLong(13)
    key("general.architecture", 8); str("llama")
    for ((k, v) in listOf("context_length" to 4096, "embedding_length" to 16, "block_count" to 1,
            "feed_forward_length" to 32, "attention.head_count" to 2)) { key("llama.$k", 4); b.putInt(v) }
    key("llama.attention.layer_norm_rms_epsilon", 6); b.putFloat(1e-5f)
    key("tokenizer.ggml.model", 8); str("llama")
    // An array value gives its element type and count before the elements.
    key("tokenizer.ggml.tokens", 9); b.putInt(8).putLong(vocab); tokens.forEach { str(it) }
    key("tokenizer.ggml.token_type", 9); b.putInt(5).putLong(vocab); types.forEach { b.putInt(it) }
    for ((k, v) in listOf("bos" to 1, "eos" to 4, "unknown" to 0)) { key("tokenizer.ggml.${k}_token_id", 4); b.putInt(v) }
    var offset = 0L
    for ((name, dims) in tensors) {
        // Each entry holds the name, the dimension count, the dimensions, a type code of 0, and
        // the offset from the start of the data block.
        str(name); b.putInt(dims.size); dims.forEach { b.putLong(it) }; b.putInt(0); b.putLong(offset)
        // 4 bytes per weight; every size here is a multiple of 32 (token_embd is 16 × 101 × 4 =
        // 6464), so each offset keeps the alignment set by the padding below.
        offset += dims.reduce(Long::times) * 4
    }
    while (b.position() % 32 != 0) b.put(0)
    // A fixed seed gives the same weights on every write, so two files written this way reply
    // alike.
    val random = Random(7)
    // The special tokens get no output weight, so a reply only ends when it is stopped or cut.
    for ((name, dims) in tensors) repeat(dims.reduce(Long::times).toInt()) {
        // Norm weights of 1 leave values unscaled; the first 5 * embd = 80 output values are the
        // 16-wide rows of token ids 0 to 4.
        b.putFloat(if (name.endsWith("norm.weight")) 1f
            else if (name == "output.weight" && it < 5 * embd) 0f else random.nextGaussian().toFloat() / 2)
    }
    file.parentFile.mkdirs()
    file.writeBytes(b.array().copyOf(b.position()))
}

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    /** The pieces of one reply, read off the page; [stop] is called while the reply runs. */
    private fun reply(app: App, id: String, max: Int, stop: Boolean = false): List<String> {
        // stop() is called before the looper runs any callback, so the reply is cut early.
        app.bridge.generate(id, "hello", max, "be brief")
        if (stop) app.bridge.stop()
        val pieces = ArrayList<String>()
        app.scripts { js ->
            if (js.startsWith("onToken(\"$id\",")) pieces.add(js.substringAfter(','))
            js == "onDone(\"$id\")"
        }
        return pieces
    }

    @Test fun loadGivesEngineInfoAndRefreshesThePage() {
        val app = App()
        writeTinyModel(File(app.models, "tiny.gguf"))
        File(app.models, "broken.gguf").writeText("not a model")
        assertEquals("未加载模型", app.bridge.engineInfo())
        assertEquals("文件不存在", app.bridge.load("missing.gguf"))
        // A name escaping the models folder is reported as missing, like one that isn't there.
        assertEquals("文件不存在", app.bridge.load("../tiny.gguf"))
        // A failed load leaves no model loaded, as the next line checks.
        assertEquals("加载失败（内存不足或文件损坏）", app.bridge.load("broken.gguf"))
        assertEquals("", app.bridge.loaded())
        assertEquals("ok", app.bridge.load("tiny.gguf"))
        // A successful load must also ask the page to refresh.
        assertEquals("refresh()", app.scripts { it == "refresh()" }.last())
        assertEquals("tiny.gguf", app.bridge.loaded())
        // The backreference requires the thread count to equal the first number after 核=.
        assertTrue(app.bridge.engineInfo(), app.bridge.engineInfo()
            .matches(Regex("llama\\.cpp [^|]+\\|线程=(\\d+)\\|核=\\1/\\d+\\|模型=tiny\\.gguf")))
        // Deleting the loaded model must also unload it.
        assertEquals("ok", app.bridge.delete("tiny.gguf"))
        assertEquals("", app.bridge.loaded())
        assertEquals("未加载模型", app.bridge.engineInfo())
    }

    @Test fun chatStreamsAtMostMaxTokensAndXiangqiRepliesTheSame() {
        val app = App()
        app.bridge.generate("none", "hi", 5, "")
        // With no model the reply ends at once: the first script seen is its onDone, and there are
        // no tokens.
        assertEquals(listOf("onDone(\"none\")"), app.scripts { true })
        writeTinyModel(File(app.models, "xiangqi-tiny.gguf"))
        assertEquals("ok", app.bridge.load("xiangqi-tiny.gguf"))
        val short = reply(app, "a", 5)
        assertEquals(5, short.size)
        // The same prompt must give the same pieces.
        assertEquals(short, reply(app, "b", 5))
        val long = reply(app, "c", 40)
        assertEquals(40, long.size)
        // The longer reply must start with the short one, so max only cuts the stream.
        assertEquals(short, long.take(5))
        // Stopping right after starting must end the reply far short of the 100000 limit.
        assertTrue(reply(app, "d", 100000, stop = true).size < 100)
        // Reloading while reply e streams must still return ok and let e end with onDone; reply f
        // must then match the first short reply.
        app.bridge.generate("e", "hello", 100000, "")
        app.scripts { it.startsWith("onToken(\"e\"") }
        assertEquals("ok", app.bridge.load("xiangqi-tiny.gguf"))
        app.scripts { it == "onDone(\"e\")" }
        assertEquals(short, reply(app, "f", 5))
    }

    @Test fun closingTheActivityFreesTheModel() {
        val app = App()
        writeTinyModel(File(app.models, "tiny.gguf"))
        assertEquals("ok", app.bridge.load("tiny.gguf"))
        app.bridge.generate("a", "hello", 100000, "")
        app.scripts { it.startsWith("onToken(\"a\"") }
        // Tearing down during a reply must still deliver onDone and leave nothing loaded.
        app.controller.pause().stop().destroy()
        app.scripts { it == "onDone(\"a\")" }
        assertEquals("", app.bridge.loaded())
        assertEquals("未加载模型", app.bridge.engineInfo())
    }
}
