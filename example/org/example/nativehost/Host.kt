package org.example.nativehost

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.nativeModule
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.torbetra.container.MiniAppContainerPackage
import com.torbetra.container.MiniAppNativeDependencies
import com.jalderix.nitro.core.NullType
import com.mobile.auth.gatewayauth.manager.RequestCallback
import com.mobile.auth.gatewayauth.manager.TokenMaskManager
import com.mobile.auth.gatewayauth.manager.base.RequestError
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
import com.umeng.socialize.UMShareAPI
import com.umeng.umcrash.UMCrash
import com.umeng.umlink.MobclickLink
import com.umeng.umverify.UMVerifyHelper
import expo.modules.documentscanner.ExpoDocumentScannerModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.record
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.types.Either
import expo.modules.mathspeech.ExpoMathSpeechModule
import expo.modules.mediacontrols.MediaControlsModule
import expo.modules.streamaudio.StreamAudioModule
import expo.modules.umeng.UmengFullModule
import expo.modules.visionpreprocess.ExpoVisionPreprocessModule
import expo.modules.wechat.ExpoWechatModule
import io.ratex.RaTeXPackage
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.URI
import java.net.URLConnection
import java.time.Duration
import java.util.IdentityHashMap
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Plays the host app's part for the native code: an Activity, the app's React context and
 * packages, a mounted TorbeTraView, and JavaScript's calls, one script line at a time
 * (`Target.method [json args]`). It prints each promise's outcome, each event a module emitted or
 * a view dispatched, and the view tree where it changed.
 */
class Host(private val out: (String) -> Unit = ::println) {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val reactContext = ReactApplicationContext(activity.application).apply { onHostResume(activity) }
  private val packages: List<ReactPackage> = listOf(MiniAppContainerPackage(), RaTeXPackage())
  private val root = FrameLayout(activity).also(activity::setContentView)
  private val views = mutableListOf<View>()
  private val printed = IdentityHashMap<Any, Int>()
  private var lastTree = ""
  /** What the last promise resolved with. */
  var lastResult: Any? = null
    private set
  private val variables = hashMapOf("cwd" to File("").absolutePath)
  private val pending = mutableListOf<Pair<String, RecordingPromise>>()
  private var reportedRuntime: ReactHostImpl? = null
  private var reportedLifecycle: Any? = null
  private val modules: Map<String, NativeModule>
  @Suppress("UNCHECKED_CAST")
  private val viewManagers = packages.flatMap { it.createViewManagers(reactContext) }.associateBy { it.getName() } as Map<String, ViewManager<View, *>>
  val appContext = AppContext(reactContext)

  /** The app's Expo modules, by the name their definition gives. */
  val expoModules: Map<String, Module> =
    listOf(
      StreamAudioModule(),
      MediaControlsModule(),
      UmengFullModule(),
      ExpoDocumentScannerModule(),
      ExpoMathSpeechModule(),
      ExpoVisionPreprocessModule(),
      ExpoWechatModule(),
    )
      .onEach { it.appContext = appContext }
      .associateBy { it.definitionData.name }

  init {
    if (!providerInstalled) {
      MiniAppNativeDependencies.installReactPackageProvider { listOf(MainReactPackage()) + packages }
      providerInstalled = true
    }
    modules = packages.filterIsInstance<BaseReactPackage>().flatMap { reactPackage ->
      reactPackage.getReactModuleInfoProvider().getReactModuleInfos().keys.map { it to reactPackage.getModule(it, reactContext)!! }
    }.toMap()
  }

  /** The shared mini-app runtime, once a mini app has been opened. */
  val runtime: ReactHostImpl? get() = ReactHostImpl.instances.lastOrNull()

  /** The module JavaScript reaches under [name]: the app's own, else the mini-app runtime's. */
  fun module(name: String): NativeModule? = modules[name] ?: runtime?.nativeModule(name)

  fun run(script: File) = script.readLines().forEach(::line)

  /** Runs one script line and prints what followed it; returns the promise's outcome, if any. */
  fun line(text: String): String? {
    val line = text.trim()
    if (line.isEmpty() || line.startsWith("#")) return null
    out("> $line")
    val outcome =
      try {
        val target = line.substringBefore('.')
        val method = line.substringAfter('.').substringBefore(' ')
        val args = jsonArgs(substitute(line.substringAfter(' ', "[]")))
        call(target, method, args)
      } catch (error: Throwable) {
        val cause = (error as? InvocationTargetException)?.targetException ?: error
        "error ${cause.javaClass.simpleName}: ${cause.message}"
      }
    outcome?.let { out("  $it") }
    report()
    return outcome
  }

  private fun call(target: String, method: String, args: List<Any?>): String? =
    when (target) {
      "host" -> hostCommand(method, args)
      in viewManagers -> viewCommand(viewManagers.getValue(target), method, args)
      in expoModules -> callExpo(expoModules.getValue(target), method, args)
      else -> invoke(checkNotNull(module(target)) { "no module '$target'" }, method, args)
    }

  private fun hostCommand(method: String, args: List<Any?>): String? {
    when (method) {
      "advance" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((args[0] as Number).toLong()))
      "trimMemory" -> activity.application.onTrimMemory((args[0] as Number).toInt())
      "sleep" -> repeat((args[0] as Number).toInt() / 10) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
      }
      "pause" -> reactContext.onHostPause()
      "resume" -> reactContext.onHostResume(activity)
      // The download the mini app's JavaScript does: each text into the next prepared path.
      "download" -> ((lastResult as ReadableArray).toArrayList()).zip(args).forEach { (path, text) ->
        File(path as String).writeText(text as String)
      }
      // The device's microphone hears this WAV file's PCM.
      "microphone" -> ShadowAudioRecord.setSource(Microphone(pcm(File(args[0] as String))))
      // PCM the app fetched for playback: the WAV's samples between two times, as base64 in $pcm.
      "readPcm" -> {
        val bytesPerMs = 32
        variables["pcm"] = Base64.encodeToString(
          pcm(File(args[0] as String)).copyOfRange((args[1] as Number).toInt() * bytesPerMs, (args[2] as Number).toInt() * bytesPerMs),
          Base64.NO_WRAP,
        )
      }
      // A plain view the app rendered, with a view id, a size in pixels and a colour.
      "addView" -> root.addView(
        View(activity).apply {
          id = (args[0] as Number).toInt()
          setBackgroundColor(Color.parseColor(args.getOrNull(3) as String? ?: "#2E7D32"))
        },
        FrameLayout.LayoutParams((args[1] as Number).toInt(), (args[2] as Number).toInt()),
      )
      "broadcast" -> activity.sendBroadcast(
        Intent(args[0] as String).apply {
          (args.getOrNull(1) as Map<*, *>?)?.forEach { (key, value) -> putExtra(key as String, (value as Number).toInt()) }
        },
      )
      "destroy" -> expoModules.getValue(args[0] as String).definitionData.destroy()
      // What the activity shows, drawn into a PNG file for a reader to look at.
      "snapshot" -> {
        val content = activity.findViewById<View>(android.R.id.content)!!
        val bitmap = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
        content.draw(Canvas(bitmap).apply { drawColor(Color.WHITE) })
        File(args[0] as String).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out("  wrote ${args[0]}: ${content.width}x${content.height}")
      }
      // The device's side of the Umeng and QQ SDKs: apps installed, the SIM, pushes and their
      // taps, the link the app was installed through, taps on the one-click login page.
      "install" -> shadowOf(activity.packageManager).installPackage(
        PackageInfo().apply {
          packageName = args[0] as String
          // WeChat is signed as its maker signs it, with the signature its SDK checks; other apps
          // with the bytes of their name.
          @Suppress("DEPRECATION")
          signatures = arrayOf(if (packageName == "com.tencent.mm") weChatSignature() else Signature(packageName.toByteArray()))
        },
      )
      "sim" -> shadowOf(activity.getSystemService(TelephonyManager::class.java)).apply {
        setSimOperator(args[0] as String)
        setLine1Number(args[1] as String)
      }
      "push" -> PushAgent.getInstance(activity).receive(UMessage(JSONObject(args[0] as Map<*, *>)))
      "tapNotification" -> PushAgent.getInstance(activity).click(UMessage(JSONObject(args[0] as Map<*, *>)))
      "installLink" -> MobclickLink.installLink = Uri.parse(args[0] as String)
      "tapVerifyPage" -> UMVerifyHelper.getInstance(activity, null).tap(args[0] as String)
      "activityResult" -> {
        expoModules.values.forEach {
          it.definitionData.activityResult(activity, OnActivityResultPayload((args[0] as Number).toInt(), (args[1] as Number).toInt(), null))
        }
        out("  share API handed (requestCode, resultCode) ${UMShareAPI.get(activity).lastActivityResult}")
      }
      // A file as base64 in $base64, as JavaScript would read a picture.
      "base64" -> variables["base64"] = Base64.encodeToString(File(args[0] as String).readBytes(), Base64.NO_WRAP)
      // A JavaScript object as the record class a function of a module takes.
      "record" -> out("  ${describe(record(appContext, Class.forName(args[0] as String), args[1] as Map<*, *>))}")
      // Nitro's native side handing JavaScript's value (null, or a value) to a variant of the IAP types.
      "variant" -> out("  ${variant(args[0] as String, args.getOrNull(1))}")
      // The auth gateway's answer to a login-token update: the token, or an error.
      "tokenMaskUpdate" -> {
        val manager = TokenMaskManager()
        @Suppress("UNCHECKED_CAST")
        val callback = Class.forName("com.mobile.auth.gatewayauth.manager.TokenMaskUpdateCallback")
          .getDeclaredConstructor(TokenMaskManager::class.java).apply { isAccessible = true }
          .newInstance(manager) as RequestCallback<String, RequestError?>
        if (args[0] == "success") {
          callback.onSuccess(args[1] as String)
        } else {
          callback.onError((args.getOrNull(1) as Map<*, *>?)?.let { RequestError(it["code"] as String, it["msg"] as String) })
        }
        manager.logger.lines.forEach { out("  log $it") }
      }
      // The keyboard's start, as the keyboard listener keeps it: the event and one made from the same values.
      "keyboardStartEvent" -> {
        val constructor = Class.forName("com.rennevik.listeners.PendingKeyboardStartEvent")
          .getDeclaredConstructor(Double::class.java, Double::class.java, Int::class.java, Int::class.java).apply { isAccessible = true }
        val (event, same) = List(2) {
          constructor.newInstance((args[0] as Number).toDouble(), (args[1] as Number).toDouble(), (args[2] as Number).toInt(), (args[3] as Number).toInt())
        }
        out("  $event equals its copy: ${event == same}, same hash: ${event.hashCode() == same.hashCode()}")
      }
      else -> error("no host command '$method'")
    }
    pump()
    return null
  }

  /** The signature WeChat's SDK accepts a WeChat by, read from the SDK on the class path. */
  private fun weChatSignature() =
    Signature(
      Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
        .apply { isAccessible = true }.get(null) as String,
    )

  /** A record's @Field members and their values. */
  private fun describe(record: Any): String =
    record.javaClass.simpleName + record.javaClass.declaredFields.filter { it.isAnnotationPresent(Field::class.java) }
      .joinToString(", ", " {", "}") { field ->
        field.isAccessible = true
        val value = field.get(record).let { (it as? Either<*, *>)?.value ?: it }
        "${field.name}=${(value as? ByteArray)?.contentToString() ?: value}"
      }

  private fun variant(name: String, given: Any?): String {
    val type = Class.forName("com.jalderix.nitro.iap.$name")
    val create = type.methods.first { it.name == "create" && (it.parameterTypes[0] == NullType::class.java) == (given == null) }
    val parameter = create.parameterTypes[0]
    val value = when {
      given == null -> NullType
      given is List<*> -> given.map { it as String }.toTypedArray()
      parameter.packageName == type.packageName -> parameter.getDeclaredConstructor().newInstance()
      else -> given
    }
    val variant = create.invoke(null, value)
    // A struct of the IAP types by its name, anything else as JSON.
    fun show(value: Any?) = value?.takeIf { it.javaClass.packageName == type.packageName }?.javaClass?.simpleName ?: display(value)
    fun read(member: String) = show(type.getMethod(member).invoke(variant))
    val matched = type.methods.first { it.name == "match" }
      .invoke(variant, { it: Any? -> "first ${show(it)}" }, { it: Any? -> "second ${show(it)}" })
    return "${variant.javaClass.simpleName}: isFirst ${read("isFirst")}, isSecond ${read("isSecond")}, " +
      "asFirstOrNull ${read("asFirstOrNull")}, asSecondOrNull ${read("asSecondOrNull")}, match $matched"
  }

  /** Calls a function of an Expo module as JavaScript does: async ones through a promise. */
  private fun callExpo(module: Module, method: String, args: List<Any?>): String? {
    val function = module.definitionData.functions[method] ?: error("${module.definitionData.name} has no function '$method'")
    if (!function.isAsync) {
      return try {
        "return ${display(function.callSync(appContext, args))}".also { pump() }
      } catch (error: CodedException) {
        "throw ${error.code}: ${error.message}"
      }
    }
    val promise = RecordingPromise()
    val task = function.call(appContext, args, promise)
    pump(busy = { !task.isDone }) { promise.outcome != null }
    lastResult = promise.value
    if (promise.outcome == null) pending += "${module.definitionData.name}.$method" to promise
    // Each key of a resolved map becomes a variable ($uri, $corners): a string as it is, else as JSON.
    (promise.value as? Map<*, *>)?.forEach { (key, value) -> variables[key as String] = value as? String ?: display(value) }
    // A file the function wrote, with its size and the type its first bytes show.
    val file = ((promise.value as? Map<*, *>)?.get("uri") as? String)?.takeIf { it.startsWith("file:") }?.let { File(URI(it)) }
    val written = file?.let { "\n  wrote ${it.name}: ${it.length()} bytes, ${it.inputStream().buffered().use(URLConnection::guessContentTypeFromStream)}" }
    return (promise.outcome ?: "pending") + written.orEmpty()
  }

  private fun viewCommand(manager: ViewManager<View, *>, method: String, args: List<Any?>): String? {
    when (method) {
      "mount" -> {
        val view = manager.createView(views.size + 1, ThemedReactContext(reactContext, activity))
        // A mini app fills the screen; other views take their own size, below the last one.
        val params = if (manager.getName() == "TorbeTraView") {
          FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        } else {
          FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = views.lastOrNull()?.bottom ?: 0 }
        }
        views += view
        root.addView(view, params)
        manager.updateProperties(view, Arguments.makeNativeMap(args[0] as Map<String, Any?>))
      }
      "props" -> manager.updateProperties(views.last(), Arguments.makeNativeMap(args[0] as Map<String, Any?>))
      "unmount" -> views.removeLast().let { view ->
        manager.onDropViewInstance(view)
        root.removeView(view)
      }
      else -> error("no view command '$method'")
    }
    pump()
    return null
  }

  /** Calls a @ReactMethod with the script's arguments, adding a promise where it takes one. */
  private fun invoke(module: Any, method: String, args: List<Any?>): String? {
    val target = module.javaClass.methods.firstOrNull { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
      ?: error("${module.javaClass.simpleName} has no method '$method'")
    val promise = RecordingPromise()
    val values = args.iterator()
    val parameters = target.parameterTypes.map { type ->
      when (type) {
        Promise::class.java -> promise
        else -> bridgeValue(if (values.hasNext()) values.next() else null, type)
      }
    }
    val returned = target.invoke(module, *parameters.toTypedArray())
    if (target.parameterTypes.lastOrNull() != Promise::class.java) {
      pump()
      return if (target.returnType == Void.TYPE) null else "return ${display(returned)}"
    }
    pump { promise.outcome != null }
    lastResult = promise.value
    if (promise.outcome == null) pending += "${module.javaClass.simpleName}.$method" to promise
    return promise.outcome ?: "pending"
  }

  /**
   * Runs the main looper and lets other threads post back to it, until it has stayed idle a while
   * and [done] holds, or a longer while if it does not. It is not idle while [busy].
   */
  fun pump(busy: () -> Boolean = { false }, done: () -> Boolean = { true }) {
    val looper = shadowOf(Looper.getMainLooper())
    var quiet = 0
    while (quiet < 100) {
      looper.idle()
      quiet = if (looper.isIdle && !busy()) quiet + 1 else 0
      if (quiet >= 10 && done()) return
      Thread.sleep(3)
    }
  }

  private fun report() {
    pending.filter { it.second.outcome != null }.forEach { (call, promise) ->
      out("  $call settled: ${promise.outcome}")
      pending.remove(call to promise)
    }
    reportedRuntime?.takeIf { it !== runtime }?.let { host ->
      out("  runtime destroyed: ${host.destroyReason}")
      reportedRuntime = null
    }
    runtime?.takeIf { it !== reportedRuntime }?.let { host ->
      reportedRuntime = host
      out("  runtime created with packages ${host.packages.map { it.javaClass.simpleName }}")
    }
    runtime?.reactContext?.lifecycleState?.takeIf { it != reportedLifecycle }?.let { state ->
      reportedLifecycle = state
      out("  runtime lifecycle $state")
    }
    reactContext.eventDispatcher.dispatchedEvents.newSince().forEach { event ->
      val data = event.getEventData()
      data?.takeIf { it.hasKey("requestId") }?.let { variables["requestId"] = it.getString("requestId")!! }
      out("  event view#${event.viewTag} ${event.getEventName()} $data")
    }
    (modules.values + runtimeModules()).forEach { module ->
      (module as? ReactContextBaseJavaModule)?.emittedEvents?.newSince()?.let { printEvents(module.getName(), it) }
    }
    expoModules.forEach { (name, module) -> printEvents(name, module.sentEvents.newSince()) }
    UMCrash.reports.newSince().forEach { out("  crash reporting: $it") }
    // What an app the device has (WeChat, say) was started with.
    generateSequence { shadowOf(activity.application).nextStartedActivity }.forEach { intent ->
      val extras = intent.extras?.let { bundle -> bundle.keySet().sorted().associateWith { @Suppress("DEPRECATION") bundle.get(it) }.filterValues { it != null } }
      out("  started ${intent.component?.flattenToShortString() ?: intent.action} ${display(extras)}")
    }
    val tree = buildString { describe(activity.findViewById<View>(android.R.id.content)!!, "    ") }
    if (tree != lastTree) {
      out("  view tree:\n${tree.trimEnd()}")
      lastTree = tree
    }
  }

  /** Prints each event; of a run of one event, the first two, a count and the last. */
  private fun printEvents(module: String, events: List<Pair<String, Any?>>) {
    var index = 0
    while (index < events.size) {
      val name = events[index].first
      val run = events.drop(index).takeWhile { it.first == name }
      val shown = if (run.size > 16) run.take(2) + listOf(null) + run.takeLast(1) else run
      shown.forEach { event ->
        out(event?.let { "  emit $module.$name ${display(it.second)}" } ?: "  ... ${run.size - 3} more $name")
      }
      index += run.size
    }
  }

  private fun runtimeModules(): List<NativeModule> =
    listOf("TorbeTraRuntimeSignals", "TorbeTraDevice", "TorbeTraHaptics", "TorbeTraArtifactResolver")
      .mapNotNull { runtime?.nativeModule(it) }

  private fun <T> List<T>.newSince(): List<T> {
    val from = printed[this] ?: 0
    printed[this] = size
    return drop(from)
  }

  private fun StringBuilder.describe(view: View, indent: String) {
    val state = when (view.visibility) {
      View.VISIBLE -> ""
      View.INVISIBLE -> " invisible"
      else -> " gone"
    }
    append("$indent${view.javaClass.simpleName} ${view.width}x${view.height}$state")
    view.contentDescription?.let { append(" \"$it\"") }
    (view as? TextView)?.let { append(" text=\"${it.text}\"") }
    append('\n')
    (view as? ViewGroup)?.let { group ->
      for (index in 0 until group.childCount) describe(group.getChildAt(index), "$indent  ")
    }
  }

  private fun substitute(text: String): String {
    val sessionId = runtime?.surfaces?.lastOrNull()?.initialProps?.getString("sessionId")
    return (variables + listOfNotNull(sessionId?.let { "sessionId" to it })).entries
      .fold(text) { acc, (name, value) -> acc.replace("\$$name", value) }
  }

  /** Plays the device's microphone: it hears the PCM, then nothing more. */
  private class Microphone(private val pcm: ByteArray) : ShadowAudioRecord.AudioRecordSource {
    private var offset = 0

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
      val count = minOf(sizeInBytes, pcm.size - offset)
      pcm.copyInto(audioData, offsetInBytes, offset, offset + count)
      offset += count
      Thread.sleep(if (count > 0) 2L else 20L)
      return count
    }
  }

  class RecordingPromise : Promise, expo.modules.kotlin.Promise {
    @Volatile
    var outcome: String? = null
    var value: Any? = null

    override fun resolve(value: Any?) {
      if (settle("resolve ${display(value)}")) this.value = value
    }

    override fun reject(code: String, message: String?) {
      settle("reject $code: $message")
    }

    override fun reject(code: String, throwable: Throwable?) {
      settle("reject $code: ${throwable?.message}")
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      settle("reject $code: $message")
    }

    private fun settle(text: String): Boolean {
      if (outcome != null) return false
      outcome = text
      return true
    }
  }

  companion object {
    private var providerInstalled = false

    /** A value as JSON, with long strings (base64 audio, say) cut short. */
    fun display(value: Any?): String =
      when (value) {
        null -> "null"
        is String -> shorten(value)
        is ReadableMap, is ReadableArray -> value.toString()
        else -> (JSONObject.wrap(shortened(value)) ?: value).toString()
      }

    private fun shorten(text: String) = if (text.length > 2000) "${text.take(16)}...(${text.length} chars)" else text

    private fun shortened(value: Any?): Any? =
      when (value) {
        is String -> shorten(value)
        is Map<*, *> -> value.mapValues { shortened(it.value) }
        is List<*> -> value.map(::shortened)
        is ByteArray -> "(${value.size} bytes)"
        else -> value
      }

    /** The 16-bit PCM samples of a WAV file: its data chunk. */
    fun pcm(wav: File): ByteArray {
      val bytes = wav.readBytes()
      var chunk = 12
      while (String(bytes, chunk, 4) != "data") {
        chunk += 8 + (bytes[chunk + 4].toInt() and 0xff or (bytes[chunk + 5].toInt() and 0xff shl 8) or (bytes[chunk + 6].toInt() and 0xff shl 16))
      }
      return bytes.copyOfRange(chunk + 8, bytes.size)
    }

    fun jsonArgs(text: String): List<Any?> = plain(JSONArray(text)) as List<Any?>

    private fun plain(value: Any?): Any? =
      when (value) {
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        JSONObject.NULL -> null
        // JavaScript's numbers are doubles.
        is Number -> value.toDouble()
        else -> value
      }

    /** A JSON value as the bridge hands it to a native method of the given parameter type. */
    @Suppress("UNCHECKED_CAST")
    fun bridgeValue(value: Any?, type: Class<*>): Any? =
      when (type) {
        Double::class.javaPrimitiveType -> (value as Number).toDouble()
        Int::class.javaPrimitiveType -> (value as Number).toInt()
        Boolean::class.javaPrimitiveType -> value as Boolean
        ReadableMap::class.java -> (value as Map<String, Any?>?)?.let(Arguments::makeNativeMap)
        ReadableArray::class.java -> (value as List<Any?>?)?.let(Arguments::makeNativeArray)
        // An object or list where a string is taken is sent as JSON, as JavaScript's JSON.stringify.
        String::class.java -> value?.let { it as? String ?: JSONObject.wrap(it).toString() }
        else -> value
      }
  }
}
