/*
 * Builds the whole call screen in code and keeps it in step with the call service by polling. A
 * one-second tick calls render, which reads the shared CallService instance and its engine and
 * picks one of four views: active call, incoming call, waiting for an outgoing call, or idle.
 * During a call it drives the control dock, a caption panel fed either by the interpreter or by
 * plain captions, a translation badge, and video renderers that are rebuilt only when the set of
 * tracks changes. Answering and starting calls both go through answer, which asks for microphone
 * and camera first and resumes from onRequestPermissionsResult. A static weak reference lets
 * static callers make the visible instance re-render or drop its video.
 */
package online.daldaza.nexo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

// Pantalla de llamada NEXO: estado, controles, subtítulos, intérprete y video de la llamada activa.
public class CallActivity extends Activity {
  /**
   * Points at the instance last created or resumed, so refreshVisible and detachVisible can reach
   * it without keeping a finished activity alive. onDestroy clears it only when it still points at
   * that same instance.
   */
  private static WeakReference<CallActivity> visible = new WeakReference<>(null);
  /**
   * Main-looper handler shared by the one-second tick, subtitle paging and the diagnostics
   * refresh, so all of them run on the UI thread. onDestroy removes every callback posted to it.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  private FrameLayout root, remoteVideos, selfVideo;
  private LinearLayout header, activeControls, incomingControls;
  private ImageView photo;
  private View topShade, bottomShade;
  private ImageButton back, mute, speaker, camera, more;
  private TextView type, title, status;
  private Button reject, answer;
  /**
   * outgoingPending is true while a valid room from the intent waits to be started. stopped is
   * true between onStop and onResume and makes render skip video. autoAnswer comes from the
   * intent's "answer" extra and is used at most once.
   */
  private boolean outgoingPending, stopped, autoAnswer;
  /**
   * sawIncoming records that an incoming call was shown, so its later disappearance reads as an
   * ended call. permissionPending blocks answer while a permission dialog is open.
   */
  private boolean video, sawIncoming, permissionPending;
  /**
   * Deadline on the elapsedRealtime clock for the outgoing wait, set 20 s after readIntent finds a
   * valid room.
   */
  private long outgoingUntil;
  /**
   * An empty requestedCall accepts any incoming call. room, invitation and video come from the
   * intent for an outgoing call, or from the incoming offer when answering. avatar holds the last
   * photo path requested, so loadPhoto skips repeats.
   */
  private String requestedCall = "", room = "", invitation = "", avatar = "";
  /**
   * renderers and tracks share the same keys, a peer id or "local", and are filled and cleared
   * together. renderVideo compares tracks with the wanted set to decide whether anything changed.
   */
  private final Map<String, SurfaceViewRenderer> renderers = new LinkedHashMap<>();
  private final Map<String, VideoTrack> tracks = new LinkedHashMap<>();
  private LinearLayout captionPanel, translationBadge;
  private ImageView translationFlag;
  private TextView captionHeading, captionText, translationLanguage, translationState;
  private View translationDot;
  private ObjectAnimator translationPulse;
  /**
   * subtitlePage is the index of the first caption line in view. The inset fields hold the last
   * system bar and cutout insets in pixels, which layoutChrome adds to its margins.
   */
  private int subtitlePage, insetTop, insetRight, insetBottom, insetLeft;
  /**
   * Last text given to showSubtitle. Comparing against it keeps the one-second render from
   * restarting the paging when the text has not changed.
   */
  private String subtitleValue = "";
  /**
   * Sinks added to remote tracks, by peer id. clearVideo needs the same object to remove it from
   * the track and close it.
   */
  private final Map<String, InterpreterVideoSink> translatedSinks = new LinkedHashMap<>();
  private final Runnable pageSubtitle = new Runnable() {
    @Override public void run() {
      // No layout exists before the first measure. Returning without reposting ends the chain
      // until showSubtitle posts it again.
      if (captionText.getLayout() == null) return;
      int lines = captionText.getLayout().getLineCount();
      // Text that fits in the three fixed lines stays at the top and is not reposted.
      if (lines <= 3) return;
      // Steps three lines at a time and wraps to the top. Example with 7 lines: (7 + 2) / 3 * 3 =
      // 9, so the page goes 0, 3, 6, 0. With 6 lines the cycle is 0, 3, 0.
      subtitlePage = (subtitlePage + 3) % ((lines + 2) / 3 * 3);
      // The min keeps the scroll target on a real line.
      captionText.scrollTo(0, captionText.getLayout().getLineTop(Math.min(subtitlePage, lines - 1)));
      // Repeats every 3.8 s for as long as the text needs more than three lines.
      handler.postDelayed(this, 3800);
    }
  };
  /**
   * Redraws once a second, which keeps the call timer current and picks up service changes even
   * without a refreshVisible call. onCreate posts it and onDestroy removes it.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() { render(); handler.postDelayed(this, 1000); }
  };

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved); visible = new WeakReference<>(this);
    // Lets the call screen show above the lock screen and turn the display on.
    setShowWhenLocked(true); setTurnScreenOn(true);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.TRANSPARENT);
    // The content draws under the status and navigation bars. The insets listener below then pads
    // the header, dock and panels back into view.
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    );
    // Only on Android Q and later: stops the system drawing a contrast scrim behind the
    // transparent navigation bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      getWindow().setNavigationBarContrastEnforced(false);
    }

    root = new FrameLayout(this);
    root.setBackground(new GradientDrawable(
      GradientDrawable.Orientation.TL_BR,
      new int[]{0xff1b3b46, 0xff07111b}));
    setContentView(root);

    // Full-screen layer for remote video. It is added first, so every later view draws above it.
    remoteVideos = new FrameLayout(this);
    root.addView(remoteVideos, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    // Placeholder avatar, shown whenever no remote video is present. The 80 dp bottom margin lifts
    // it above the center.
    photo = new ImageView(this);
    photo.setImageResource(R.drawable.nexo_icon);
    photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
    photo.setBackground(rounded(0xff233850, 32)); photo.setClipToOutline(true);
    FrameLayout.LayoutParams photoParams = new FrameLayout.LayoutParams(dp(154), dp(154), Gravity.CENTER);
    photoParams.bottomMargin = dp(80); root.addView(photo, photoParams);
    // Dark gradients keep the header and the dock readable over video. layoutChrome grows the top
    // one by the top inset.
    topShade = new View(this);
    topShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
      new int[]{0x99000000, 0}));
    root.addView(topShade, new FrameLayout.LayoutParams(MATCH_PARENT, dp(180), Gravity.TOP));
    bottomShade = new View(this);
    bottomShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
      new int[]{0, 0xaa000000}));
    root.addView(bottomShade, new FrameLayout.LayoutParams(MATCH_PARENT, dp(270), Gravity.BOTTOM));
    // Thumbnail for the local camera. It stays hidden until renderVideo adds the local renderer.
    selfVideo = new FrameLayout(this);
    selfVideo.setBackground(rounded(0xff152936, 19)); selfVideo.setClipToOutline(true);
    selfVideo.setElevation(dp(6)); selfVideo.setVisibility(View.GONE);
    // Added without layout params on purpose, because layoutChrome sets its size and position.
    root.addView(selfVideo);

    header = new LinearLayout(this); header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.TOP);
    LinearLayout identity = new LinearLayout(this);
    identity.setOrientation(LinearLayout.VERTICAL);
    type = text("NEXO", 11, 0xffb4cbd3); type.setLetterSpacing(0.14f); identity.addView(type);
    title = text("Llamada NEXO", 25, 0xffffffff); title.setMaxLines(1);
    title.setEllipsize(android.text.TextUtils.TruncateAt.END); identity.addView(title);
    status = text("Conectando…", 12, 0xffc9dfe5); status.setMaxLines(2); identity.addView(status);
    // Weight 1 gives the name block the remaining width and keeps the back button at the right
    // edge.
    header.addView(identity, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    back = icon("back", "Volver al chat sin colgar");
    header.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
    back.setOnClickListener(view -> returnToChat());
    root.addView(header, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

    // Stays hidden until renderCaptions has interpreter subtitles, plain captions or a caption
    // error to show.
    captionPanel = new LinearLayout(this);
    captionPanel.setOrientation(LinearLayout.VERTICAL);
    captionPanel.setPadding(dp(13), dp(9), dp(13), dp(10));
    GradientDrawable captionBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
      new int[]{0xe0ffffff, 0xc2eaf4f8});
    captionBg.setCornerRadius(dp(22));
    captionBg.setStroke(dp(1), 0xcfffffff);
    captionPanel.setBackground(captionBg);
    captionPanel.setElevation(dp(5));
    captionPanel.setVisibility(View.GONE);
    captionHeading = text("", 11, 0xff365763);
    // A polite live region makes screen readers announce heading changes without cutting into
    // current speech.
    captionHeading.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    captionHeading.setMaxLines(1);
    captionHeading.setEllipsize(android.text.TextUtils.TruncateAt.END);
    captionPanel.addView(captionHeading);
    // Altura fija para tres lineas: la traduccion no puede tapar el video ni cambiar de tamano.
    captionText = text("", 16, 0xff102b38);
    captionText.setMaxLines(3);
    captionText.setMinLines(3);
    captionText.setGravity(Gravity.CENTER);
    captionText.setLineSpacing(dp(2), 1f);
    captionPanel.addView(captionText);
    TextView disclaimer = text("Automáticos; pueden tener errores. Audio procesado temporalmente en NEXO, sin guardarlo.",
      9, 0xffb1c6cf);
    disclaimer.setMaxLines(2);
    disclaimer.setVisibility(View.GONE);
    captionPanel.addView(disclaimer);
    root.addView(captionPanel);

    // Insignia de traducción: bandera del idioma destino, estado y un punto de color.
    translationBadge = new LinearLayout(this);
    translationBadge.setOrientation(LinearLayout.HORIZONTAL);
    translationBadge.setGravity(Gravity.CENTER_VERTICAL);
    translationBadge.setPadding(dp(11), dp(7), dp(11), dp(7));
    translationBadge.setBackground(rounded(0xbb122331, 16));
    translationBadge.setElevation(dp(4));
    translationBadge.setVisibility(View.GONE);
    translationFlag = new ImageView(this);
    LinearLayout.LayoutParams flagParams = new LinearLayout.LayoutParams(dp(30), dp(22));
    flagParams.rightMargin = dp(9);
    translationBadge.addView(translationFlag, flagParams);
    LinearLayout badgeText = new LinearLayout(this);
    badgeText.setOrientation(LinearLayout.VERTICAL);
    translationLanguage = text("", 12, 0xffffffff);
    translationState = text("", 10, 0xffc7dce6);
    translationLanguage.setPadding(0, 0, 0, 0);
    translationState.setPadding(0, 0, 0, 0);
    badgeText.addView(translationLanguage); badgeText.addView(translationState);
    translationBadge.addView(badgeText);
    translationDot = new View(this);
    LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(5), dp(5));
    dotParams.leftMargin = dp(9);
    translationBadge.addView(translationDot, dotParams);
    root.addView(translationBadge);

    incomingControls = new LinearLayout(this); incomingControls.setGravity(Gravity.CENTER);
    incomingControls.setPadding(dp(10), dp(8), dp(10), dp(8));
    incomingControls.setBackground(rounded(0xcc0c1a25, 26));
    reject = button("Rechazar", 0xffdf4b5d); answer = button("Contestar", 0xff188f73);
    incomingControls.addView(reject, incomingButton());
    incomingControls.addView(answer, incomingButton());
    root.addView(incomingControls);
    // Rejects by the call_id of the offer the service currently holds, and does nothing when there
    // is no such offer.
    reject.setOnClickListener(view -> { if (CallService.instance != null && CallService.instance.incoming != null) CallService.instance.reject(CallService.instance.incoming.optString("call_id")); });
    // false selects the incoming path, which takes room, call id and video from the offer.
    answer.setOnClickListener(view -> answer(false));

    activeControls = new LinearLayout(this); activeControls.setGravity(Gravity.CENTER);
    activeControls.setPadding(dp(10), dp(10), dp(10), dp(10));
    activeControls.setBackground(rounded(0xd90b1821, 27));
    mute = icon("mic", "Silenciar micrófono");
    camera = icon("camera", "Apagar cámara");
    speaker = icon("speaker", "Activar altavoz");
    more = icon("more", "Más opciones");
    ImageButton hangup = icon("end", "Colgar");
    hangup.setBackground(rounded(0xffe34c59, 19));
    // Only the hang-up button gets the wider slot from dockButton(true).
    for (ImageButton button : new ImageButton[]{mute, camera, speaker, more, hangup}) {
      activeControls.addView(button, dockButton(button == hangup));
    }
    root.addView(activeControls);
    mute.setOnClickListener(view -> { if (CallService.instance != null) CallService.instance.mute(); });
    // Does nothing until an engine exists.
    speaker.setOnClickListener(view -> { if (engine() != null) engine().speaker(); });
    camera.setOnClickListener(view -> {
      // Request code 82 is only for this camera toggle. onRequestPermissionsResult turns the
      // camera on once the permission is granted.
      if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.CAMERA}, 82);
      else if (CallService.instance != null) CallService.instance.camera();
    });
    more.setOnClickListener(view -> showMore());
    // Clears the outgoing and auto-answer flags before hanging up. Otherwise the next render could
    // start or answer a call again right away. render runs at once instead of waiting for the
    // tick.
    hangup.setOnClickListener(view -> { outgoingPending = false; autoAnswer = false; if (CallService.instance != null) CallService.instance.hangup("Llamada finalizada"); render(); });

    root.setOnApplyWindowInsetsListener((view, insets) -> {
      // From Android R, typed insets also include the display cutout. Older versions fall back to
      // the system window insets.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        insetTop = bars.top; insetBottom = bars.bottom;
        insetLeft = bars.left; insetRight = bars.right;
      } else {
        insetTop = insets.getSystemWindowInsetTop();
        insetBottom = insets.getSystemWindowInsetBottom();
        insetLeft = insets.getSystemWindowInsetLeft();
        insetRight = insets.getSystemWindowInsetRight();
      }
      layoutChrome();
      // Returns the insets unconsumed, so child views still receive them.
      return insets;
    });
    root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      // Reposiciona solo cuando cambia realmente el tamaño del lienzo.
      if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return;
      // The tiles and the chrome both depend on the root size, so both are recomputed.
      layoutChrome(); layoutVideoTiles();
    });
    // The first pass runs with zero insets and zero size, so it lays out as portrait. The
    // listeners correct it once real values arrive.
    layoutChrome();

    // Runs before the service is started, because outgoingPending decides whether the outgoing
    // extra is needed.
    readIntent(getIntent());
    // Arranca CallService en primer plano; para una llamada saliente lo indica con "outgoing".
    if (CallService.enabled(this)) {
      startForegroundService(new Intent(this, CallService.class));
    } else if (outgoingPending) {
      // When CallService.enabled returns false, the service is started only for an outgoing call,
      // and the "outgoing" extra marks it.
      startForegroundService(new Intent(this, CallService.class).putExtra("outgoing", true));
    }
    // Posted instead of called, so the first render runs after onCreate returns.
    handler.post(tick);
  }

  private void returnToChat() {
    // Vuelve al chat sin colgar: el servicio de llamada no se detiene.
    startActivity(new Intent(this, MainActivity.class));
    // Finishing the screen does not end the call; onDestroy only releases this screen's video and
    // callbacks.
    finish();
  }

  /**
   * Builds the menu on each tap from the current engine state, and does nothing without an engine.
   * Item ids 1 to 4 are matched in the click listener.
   */
  private void showMore() {
    NativeCallEngine e = engine(); if (e == null) return;
    PopupMenu menu = new PopupMenu(new ContextThemeWrapper(this, android.R.style.Theme_Material),
      more, Gravity.END);
    // The captions item appears only when the caption state reports it is available.
    if (e.captions.state.optBoolean("available")) {
      menu.getMenu().add(0, 1, 0, "Subtítulos en español").setCheckable(true)
        .setChecked(e.captions.state.optBoolean("enabled"));
    }
    // Checked whenever the interpreter mode is anything but "off". Tapping it opens the
    // interpreter sheet instead of toggling.
    menu.getMenu().add(0, 4, 1, "Traducir mi voz").setCheckable(true)
      .setChecked(!e.interpreter.settings.optString("mode").equals("off"));
    // Flipping the camera is enabled only while the engine reports video on.
    menu.getMenu().add(0, 2, 2, "Girar cámara").setEnabled(e.video);
    menu.getMenu().add(0, 3, 2, "Volver al chat");
    menu.setOnMenuItemClickListener(item -> {
      // Reads the engine again at click time, because the call may have ended while the menu was
      // open.
      NativeCallEngine current = engine();
      if (item.getItemId() == 1 && current != null) current.captions.toggle();
      else if (item.getItemId() == 2 && current != null) current.flip();
      else if (item.getItemId() == 3) returnToChat();
      else if (item.getItemId() == 4 && current != null) showInterpreter(current);
      return true;
    });
    menu.show();
  }

  // Panel inferior oscuro del intérprete: idiomas por tarjetas, modo y voz de la traducción.
  private void showInterpreter(NativeCallEngine e) {
    // The sheet edits local copies of the settings. Nothing reaches the interpreter until Apply or
    // Disable is tapped.
    Dialog sheet = new Dialog(this);
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(20), dp(20), dp(20), dp(18));
    GradientDrawable sheetSurface = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
      new int[]{0xff1b3041, 0xff0c1a27});
    sheetSurface.setCornerRadius(dp(26));
    sheetSurface.setStroke(dp(1), 0xff385367);
    panel.setBackground(sheetSurface);
    LinearLayout titleRow = new LinearLayout(this);
    titleRow.setGravity(Gravity.CENTER_VERTICAL);
    titleRow.addView(text("Sin fronteras", 23, 0xffffffff),
      new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    TextView hidePanel = text("×", 27, 0xffc4d7e3);
    hidePanel.setPadding(dp(14), 0, dp(4), 0);
    hidePanel.setContentDescription("Cerrar intérprete");
    hidePanel.setOnClickListener(view -> sheet.dismiss());
    titleRow.addView(hidePanel);
    panel.addView(titleRow);
    panel.addView(text("Traduce lo que tú dices · " + BuildConfig.VERSION_NAME, 12, 0xffacc4d2));

    // Origen y destino nunca coinciden: elegir el mismo idioma intercambia ambos.
    final int[] language = new int[2];
    // The card order, and the values stored in language[], both follow these indexes.
    final String[] codes = {"es", "en", "ja"};
    // indexOf returns -1 for a code not in the list, and max turns that into 0, the first card.
    language[0] = Math.max(0, Arrays.asList(codes).indexOf(e.interpreter.settings.optString("source", "es")));
    language[1] = Math.max(0, Arrays.asList(codes).indexOf(e.interpreter.settings.optString("target", "en")));
    // Any saved mode other than "voice", "off" included, preselects the subtitles card.
    final String[] mode = {e.interpreter.settings.optString("mode", "off").equals("voice") ? "voice" : "subtitles"};
    final String[] voice = {e.interpreter.settings.optString("voice", "female")};
    final ArrayList<View> languageButtons = new ArrayList<>();
    final ArrayList<View> modeButtons = new ArrayList<>();
    final ArrayList<View> voiceButtons = new ArrayList<>();
    // languageButtons holds six cards: 0 to 2 for the source and 3 to 5 for the target. i / 3
    // gives the direction and i % 3 the language. For example, i = 4 is target "en".
    final Runnable updateSelection = () -> {
      for (int i = 0; i < languageButtons.size(); i++) {
        // A card is selected when its direction currently holds its language.
        boolean selected = language[i / 3] == (i % 3);
        View option = languageButtons.get(i);
        option.setBackground(choiceBackground(selected));
        option.setSelected(selected);
      }
      for (int i = 0; i < modeButtons.size(); i++) {
        // Mode card 0 means subtitles and card 1 means voice.
        modeButtons.get(i).setBackground(choiceBackground(mode[0].equals(i == 0 ? "subtitles" : "voice")));
      }
      for (int i = 0; i < voiceButtons.size(); i++) {
        // Voice button 0 means female and button 1 means male.
        voiceButtons.get(i).setBackground(choiceBackground(voice[0].equals(i == 0 ? "female" : "male")));
      }
    };
    String[] labels = {"Tú hablas", "La otra persona recibe"};
    for (int direction = 0; direction < 2; direction++) {
      TextView label = text(labels[direction], 12, 0xffb6ccd9);
      label.setPadding(0, dp(17), 0, dp(8));
      panel.addView(label);
      LinearLayout choices = new LinearLayout(this);
      for (int item = 0; item < 3; item++) {
        LinearLayout option = new LinearLayout(this);
        option.setOrientation(LinearLayout.VERTICAL);
        option.setGravity(Gravity.CENTER);
        option.setPadding(dp(5), dp(10), dp(5), dp(8));
        ImageView flag = new ImageView(this);
        flag.setImageDrawable(new LanguageFlag(codes[item]));
        option.addView(flag, new LinearLayout.LayoutParams(dp(32), dp(23)));
        TextView name = text(NativeInterpreter.language(codes[item]), 12, 0xffe4eff5);
        name.setGravity(Gravity.CENTER);
        option.addView(name);
        option.setContentDescription(labels[direction] + ": " + NativeInterpreter.language(codes[item]));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(68), 1);
        params.setMargins(item == 0 ? 0 : dp(4), 0, item == 2 ? 0 : dp(4), 0);
        choices.addView(option, params);
        languageButtons.add(option);
        final int selectedDirection = direction;
        final int selectedItem = item;
        option.setOnClickListener(view -> {
          // Example: source es (0), target en (1). Tapping English on the source side sets
          // language[0] = 1. That now equals language[1], so the target takes the previous 0 and
          // becomes es, swapping the two.
          int previous = language[selectedDirection]; language[selectedDirection] = selectedItem;
          if (language[0] == language[1]) language[1 - selectedDirection] = previous;
          updateSelection.run();
        });
      }
      panel.addView(choices);
    }
    String[] modeTitles = {"CC   Solo subtítulos", "♫   Voz del intérprete"};
    String[] modeBodies = {"Traducción escrita, con tu voz original",
      "La otra persona escucha la traducción, sin subtítulos"};
    for (int option = 0; option < 2; option++) {
      LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
      card.setPadding(dp(14), dp(9), dp(14), dp(9));
      card.addView(text(modeTitles[option], 14, 0xffe6f6fa));
      card.addView(text(modeBodies[option], 11, 0xffa9c6d5));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      params.topMargin = dp(option == 0 ? 18 : 7); panel.addView(card, params);
      modeButtons.add(card);
      final int selectedMode = option;
      // Only the local choice changes here; updateSelection repaints every card.
      card.setOnClickListener(view -> { mode[0] = selectedMode == 0 ? "subtitles" : "voice"; updateSelection.run(); });
    }
    TextView voiceTitle = text("Voz de la traducción", 12, 0xffb6ccd9);
    voiceTitle.setPadding(0, dp(14), 0, dp(7)); panel.addView(voiceTitle);
    LinearLayout voices = new LinearLayout(this);
    String[] voiceCodes = {"female", "male"};
    String[] voiceLabels = {"Mujer", "Hombre"};
    for (int option = 0; option < 2; option++) {
      TextView button = text(voiceLabels[option], 14, 0xffe6f6fa); button.setGravity(Gravity.CENTER);
      button.setPadding(dp(12), dp(11), dp(12), dp(11));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(46), 1);
      params.setMargins(option == 0 ? 0 : dp(4), 0, option == 1 ? 0 : dp(4), 0);
      voices.addView(button, params); voiceButtons.add(button);
      // Each button captures its own index, so the listener stores the matching voice code.
      final int selectedVoice = option; button.setOnClickListener(view -> { voice[0] = voiceCodes[selectedVoice]; updateSelection.run(); });
    }
    panel.addView(voices);
    TextView privacy = text("Solo activas tu intérprete. La otra persona no necesita configurar nada. Audio temporal, sin grabaciones.", 11, 0xff9cb4c3);
    privacy.setPadding(0, dp(12), 0, dp(8)); panel.addView(privacy);
    Button testVoice = button("Probar voz en este teléfono", 0xff243d4d);
    panel.addView(testVoice, new LinearLayout.LayoutParams(MATCH_PARENT, dp(46)));
    TextView voiceTest = text("Escucha una frase de prueba por la salida de la llamada.", 11, 0xffb6ccd9);
    voiceTest.setPadding(0, dp(7), 0, dp(10));
    panel.addView(voiceTest);
    testVoice.setOnClickListener(view -> {
      // Ignores the tap when the engine has been replaced or is gone since the sheet opened.
      if (engine() != e) return;
      // The result can arrive after the screen starts finishing, so the text is updated only while
      // it is not.
      e.interpreter.testVoice(message -> { if (!isFinishing()) voiceTest.setText(message); });
    });
    Button details = button("Ver estado de audio", 0xff243d4d);
    panel.addView(details, new LinearLayout.LayoutParams(MATCH_PARENT, dp(42)));
    details.setOnClickListener(view -> {
      // The dialog opens with the diagnostics as they are at the moment of the tap.
      TextView text = text(e.interpreter.diagnostics(), 13, 0xffd3e7f2);
      text.setPadding(dp(20), dp(16), dp(20), dp(16)); text.setTextIsSelectable(true);
      // The Copy button reads the diagnostics again when tapped, not the text shown in the dialog.
      AlertDialog info = new AlertDialog.Builder(this).setTitle("Estado de audio")
        .setView(text).setPositiveButton("Copiar", (ignored, result) ->
          getSystemService(ClipboardManager.class).setPrimaryClip(
            ClipData.newPlainText("Estado de audio NEXO", e.interpreter.diagnostics())))
        .setNegativeButton("Cerrar", null).create();
      // Refreshes the diagnostics once a second. It stops by itself when the dialog is closed or
      // the engine has changed.
      Runnable refresh = new Runnable() {
        @Override public void run() {
          if (!info.isShowing() || engine() != e) return;
          text.setText(e.interpreter.diagnostics());
          handler.postDelayed(this, 1000);
        }
      };
      // Removes a post that is already queued, so the loop ends as soon as the dialog is
      // dismissed.
      info.setOnDismissListener(ignored -> handler.removeCallbacks(refresh));
      info.show();
      // Called directly once to start the chain.
      refresh.run();
    });
    // The error view is always created but is added only when there is an error. The apply button
    // then reads "Reintentar".
    TextView error = text(e.interpreter.error, 12, 0xffffd1b3);
    if (!e.interpreter.error.isEmpty()) panel.addView(error);
    LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER_VERTICAL);
    Button disable = button("Desactivar", 0xff243d4d);
    Button apply = button(e.interpreter.error.isEmpty() ? "Aplicar" : "Reintentar", 0xff257c92);
    LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, dp(47), 1); left.rightMargin = dp(8);
    actions.addView(disable, left);
    actions.addView(apply, new LinearLayout.LayoutParams(0, dp(47), 1));
    panel.addView(actions);
    // Disable sends mode "off" but keeps the chosen languages and voice in the saved settings.
    disable.setOnClickListener(view -> { if (engine() == e) e.interpreter.configure(Api.json(
      "mode", "off", "source", codes[language[0]], "target", codes[language[1]], "voice", voice[0])); sheet.dismiss(); });
    // Apply sends the chosen mode, languages and voice. Both buttons close the sheet even when the
    // engine changed and nothing was sent.
    apply.setOnClickListener(view -> { if (engine() == e) e.interpreter.configure(Api.json(
      "mode", mode[0], "source", codes[language[0]], "target", codes[language[1]], "voice", voice[0])); sheet.dismiss(); });
    // First paint of the selection, taken from the saved settings.
    updateSelection.run();
    // The scroll view lets the panel fit when the window height computed below is smaller than the
    // panel.
    ScrollView scrollable = new ScrollView(this);
    scrollable.setFillViewport(false);
    scrollable.addView(panel);
    sheet.setContentView(scrollable);
    Window window = sheet.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.setDimAmount(0.32f);
    }
    sheet.show();
    if (window != null) {
      window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
      // Width is at most 420 dp, with at least 12 dp free on each side. Example at density 3 and
      // 1080 px: dp(420) = 1260 and 1080 - 72 = 1008, so 1008 px. Height leaves 36 dp plus the
      // system bars, up to 620 dp.
      int width = Math.min(dp(420), getResources().getDisplayMetrics().widthPixels - dp(24));
      int height = Math.min(dp(620), root.getHeight() - insetTop - insetBottom - dp(36));
      window.setLayout(width, height);
      WindowManager.LayoutParams params = window.getAttributes();
      // With bottom gravity, y lifts the sheet 12 dp above the bottom inset.
      params.y = insetBottom + dp(12); window.setAttributes(params);
    }
  }

  private GradientDrawable choiceBackground(boolean selected) {
    // Returns a new drawable on each call, so cards never share one background. Selected cards get
    // a lighter fill and a bright border.
    GradientDrawable drawable = rounded(selected ? 0xff264758 : 0xff1b2f3e, 15);
    drawable.setStroke(dp(1), selected ? 0xff9bd9ed : 0xff3c5363); return drawable;
  }

  // Recoloca cabecera, controles, subtítulos, miniatura propia e insignia según los
  // insets del sistema, la orientación y si el panel de subtítulos está visible.
  private void layoutChrome() {
    // Returns when it runs before the views exist.
    if (root == null || header == null) return;
    header.setPadding(dp(20) + insetLeft, dp(16) + insetTop, dp(20) + insetRight, dp(16));
    FrameLayout.LayoutParams shade = (FrameLayout.LayoutParams) topShade.getLayoutParams();
    shade.height = dp(180) + insetTop;
    topShade.setLayoutParams(shade);
    // New params on every pass, so margins from an earlier orientation or inset never carry over.
    FrameLayout.LayoutParams dock = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    dock.bottomMargin = dp(16) + insetBottom;
    activeControls.setLayoutParams(dock);
    FrameLayout.LayoutParams incoming = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    incoming.bottomMargin = dp(24) + insetBottom;
    incomingControls.setLayoutParams(incoming);
    // Landscape only when width is greater than height and the height is known. Before the first
    // layout the screen counts as portrait.
    boolean landscape = root.getWidth() > root.getHeight() && root.getHeight() > 0;
    boolean captions = captionPanel.getVisibility() == View.VISIBLE;
    int selfWidth = dp(landscape ? 96 : 108), selfHeight = dp(landscape ? 126 : 150);
    FrameLayout.LayoutParams self = new FrameLayout.LayoutParams(selfWidth, selfHeight, Gravity.BOTTOM | Gravity.RIGHT);
    self.rightMargin = dp(16) + insetRight;
    // In portrait with captions showing, the thumbnail rises to 294 dp, above the caption panel
    // that sits at 164 dp.
    self.bottomMargin = dp(captions && !landscape ? 294 : 110) + insetBottom;
    selfVideo.setLayoutParams(self);
    // En panorama se mueve el rótulo a la izquierda y se respeta el recuadro propio para
    // que no se superpongan. En vertical queda centrado abajo.
    int availableText = Math.max(dp(200), root.getWidth() - insetLeft - insetRight - dp(32)
      - (landscape ? selfWidth + dp(18) : 0));
    // -2 is WRAP_CONTENT, so the panel height follows its three fixed lines.
    FrameLayout.LayoutParams caption = new FrameLayout.LayoutParams(Math.min(dp(460), availableText), -2,
      Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    if (landscape) {
      caption.gravity = Gravity.BOTTOM | Gravity.LEFT;
      caption.leftMargin = dp(16) + insetLeft;
    }
    caption.bottomMargin = dp(landscape ? 110 : 164) + insetBottom;
    captionPanel.setLayoutParams(caption);
    FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
    badge.leftMargin = dp(16) + insetLeft;
    // In landscape the badge drops to 30 dp, below the caption panel that sits on the left at 110
    // dp.
    badge.bottomMargin = dp(landscape ? 30 : 110) + insetBottom;
    translationBadge.setLayoutParams(badge);
  }

  /**
   * Runs on create and on every new intent. Each call resets requestedCall and autoAnswer from the
   * new intent.
   */
  private void readIntent(Intent intent) {
    requestedCall = intent.getStringExtra("call") == null ? "" : intent.getStringExtra("call");
    autoAnswer = intent.getBooleanExtra("answer", false);
    String callRoom = intent.getStringExtra("room");
    // A room counts only if it is exactly 36 characters of digits, a to f and hyphens. If not,
    // room, video and invitation keep their earlier values.
    outgoingPending = callRoom != null && callRoom.matches("[0-9a-f-]{36}");
    if (outgoingPending) {
      // The outgoing wait gives up 20 s from now, measured on the elapsed clock.
      outgoingUntil = SystemClock.elapsedRealtime() + 20000; room = callRoom;
      video = intent.getBooleanExtra("video", false);
      invitation = intent.getStringExtra("invitation") == null ? "" : intent.getStringExtra("invitation");
    }
  }

  /**
   * Null when there is no service or the service has no engine, which means no call is in
   * progress.
   */
  private NativeCallEngine engine() { return CallService.instance == null ? null : CallService.instance.engine; }
  /**
   * Safe to call from any thread, because the render is posted to the UI thread.
   */
  static void refreshVisible() { CallActivity current = visible.get(); if (current != null) current.runOnUiThread(current::render); }
  /**
   * Posts clearVideo to the UI thread, so the renderers are detached there.
   */
  static void detachVisible() { CallActivity current = visible.get(); if (current != null) current.runOnUiThread(current::clearVideo); }

  private void render() {
    // Nothing is drawn once the screen is finishing.
    if (isFinishing()) return;
    CallService service = CallService.instance; NativeCallEngine e = engine();
    JSONObject incoming = service == null ? null : service.incoming;
    // An offer whose call_id differs from the one asked for by the intent is treated as no offer.
    if (incoming != null && !requestedCall.isEmpty() && !requestedCall.equals(incoming.optString("call_id"))) incoming = null;
    if (e != null) {
      // An engine means a call is running, so any outgoing wait is over.
      outgoingPending = false;
      loadPhoto(e.photoUrl); renderCaptions(e); title.setText(e.title); type.setText(e.video ? "NEXO · VIDEOLLAMADA" : "NEXO · LLAMADA");
      long now = System.currentTimeMillis();
      // The timer counts from connection when connectedAt is set, otherwise from the start.
      // Example: 125 s gives "02:05". A clock behind the anchor shows 00:00 instead of a negative
      // time.
      long anchor = e.connectedAt > 0 ? e.connectedAt : e.startedAt;
      long seconds = Math.max(0, (now - anchor) / 1000);
      status.setText(e.status + " · " + String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
      incomingControls.setVisibility(View.GONE); activeControls.setVisibility(View.VISIBLE);
      // The last argument highlights a button when it is on: microphone off, camera off, speaker
      // on.
      setControl(mute, e.audio ? "mic" : "mic-off", e.audio ? "Silenciar micrófono" : "Activar micrófono", !e.audio);
      setControl(camera, e.video ? "camera" : "camera-off", e.video ? "Apagar cámara" : "Activar cámara", !e.video);
      setControl(speaker, "speaker", e.speaker ? "Usar auricular" : "Activar altavoz", e.speaker);
      // More is highlighted while captions or the interpreter are on.
      setControl(more, "more", "Más opciones",
        e.captions.state.optBoolean("enabled") || e.interpreter.enabled());
      // Re-enables the controls that were disabled during the outgoing wait.
      for (ImageButton control : new ImageButton[]{mute, camera, speaker, more}) control.setEnabled(true);
      // A stopped screen keeps its text current but does not attach renderers.
      if (!stopped) renderVideo(e); // stopped significa "inactiva" aunque el motor siga vivo.
      return;
    }

    // Without an engine there is no video or caption panel. The badge is hidden, and layoutChrome
    // moves the thumbnail back to its place without captions.
    clearVideo(); activeControls.setVisibility(View.GONE); captionPanel.setVisibility(View.GONE);
    setTranslationBadge(null, "", false, false); layoutChrome();
    if (incoming != null) {
      sawIncoming = true;
      JSONObject from = incoming.optJSONObject("from"); if (from == null) from = new JSONObject();
      title.setText(from.optString("name", "Llamada NEXO"));
      type.setText(incoming.optBoolean("video") ? "NEXO · VIDEOLLAMADA ENTRANTE" : "NEXO · LLAMADA ENTRANTE");
      // The wording shows whether the service socket is connected.
      status.setText(service.socket != null && service.socket.connected() ? "Te está llamando…" : "Reconectando…");
      incomingControls.setVisibility(View.VISIBLE);
      // Answer stays disabled until the socket is connected and no permission dialog is open.
      answer.setEnabled(service.socket != null && service.socket.connected() && !permissionPending);
      loadPhoto(from.optString("avatar_url", ""));
      // Contesta sola cuando la intención lo pidió y ya es posible contestar.
      if (autoAnswer && !permissionPending && answer.isEnabled()) { autoAnswer = false; answer(false); }
      return;
    }

    incomingControls.setVisibility(View.GONE);
    // When the socket connects during an outgoing wait, the call is started through the outgoing
    // path.
    if (outgoingPending && service != null && service.socket != null && service.socket.connected() && !permissionPending) {
      answer(true);
      return;
    }
    if (outgoingPending) {
      // After the 20 s deadline the wait ends with a message. The next renders then fall through
      // to the idle texts.
      if (SystemClock.elapsedRealtime() > outgoingUntil) {
        outgoingPending = false; status.setText("Sin conexión con NEXO. Vuelve a intentarlo.");
        return;
      }
      status.setText("Conectando con NEXO…");
      // Shows the dock greyed out during the wait, so the screen already looks like a call.
      activeControls.setVisibility(View.VISIBLE);
      for (ImageButton control : new ImageButton[]{mute, camera, speaker, more}) control.setEnabled(false);
      return;
    }
    type.setText("NEXO");
    // Si ya se mostró una llamada entrante que desapareció, la llamada terminó.
    if (sawIncoming) {
      status.setText("La llamada terminó");
      return;
    }
    // The service's last message comes first, then a search or idle hint depending on whether a
    // call was asked for.
    status.setText(service != null && !service.lastMessage.isEmpty() ? service.lastMessage
      : !requestedCall.isEmpty() ? "Buscando la llamada…" : "No hay una llamada activa");
  }

  // Muestra u oculta la insignia de traducción; la bandera parpadea mientras hay actividad.
  private void setTranslationBadge(String target, String state, boolean pulse, boolean error) {
    // A null target hides the badge, stops the pulse and restores full opacity on the flag.
    if (target == null) {
      translationBadge.setVisibility(View.GONE);
      if (translationPulse != null) { translationPulse.cancel(); translationPulse = null; }
      translationFlag.setAlpha(1);
      return;
    }
    translationBadge.setVisibility(View.VISIBLE);
    // The tag caches the language on show, so the flag drawable is rebuilt only when the target
    // changes.
    if (!target.equals(translationFlag.getTag())) {
      translationFlag.setTag(target);
      translationFlag.setImageDrawable(new LanguageFlag(target));
    }
    translationLanguage.setText(NativeInterpreter.language(target));
    translationState.setText(state);
    // The dot is amber on error and green otherwise.
    translationDot.setBackground(rounded(error ? 0xffffc67e : 0xff9ddccb, 4));
    // When system animations are off, areAnimatorsEnabled is false, so the else branch cancels any
    // running pulse.
    if (pulse && ValueAnimator.areAnimatorsEnabled()) {
      if (translationPulse == null) {
        // Fades the flag between full and half opacity over 1.4 s, back and forth without end. It
        // is created once and keeps running across renders.
        translationPulse = ObjectAnimator.ofFloat(translationFlag, "alpha", 1f, .5f);
        translationPulse.setDuration(1400); translationPulse.setRepeatMode(ValueAnimator.REVERSE);
        translationPulse.setRepeatCount(ValueAnimator.INFINITE); translationPulse.start();
      }
    } else if (translationPulse != null) {
      translationPulse.cancel(); translationPulse = null; translationFlag.setAlpha(1);
    }
  }

  /**
   * First sets the badge from the user's own interpreter state, then fills the caption panel.
   * Interpreter subtitles take priority; plain captions are the fallback.
   */
  private void renderCaptions(NativeCallEngine e) {
    NativeInterpreter voice = e.interpreter; JSONObject own = voice.own();
    if (voice.enabled()) {
      // The outgoing error wins. Without one, the error reported in the own-state object is used,
      // when that object exists.
      String error = voice.outgoingError().isEmpty() && own != null ? own.optString("error") : voice.outgoingError();
      String target = voice.settings.optString("target", "en");
      // Las marcas de tiempo del estado vienen con el reloj del servidor; se descuenta la
      // diferencia con el reloj local para medir su frescura.
      long serverOffset = voice.stateReceivedAt - voice.state.optLong("server_time");
      long now = System.currentTimeMillis();
      String detailedState = own == null ? "" : own.optString("activity");
      boolean ready = own != null && own.optBoolean("ready");
      boolean paused = own != null && own.optBoolean("paused");
      // Listening needs a ready, unpaused feed with no error, activity in the last 10 s, and an
      // activity of "hearing" or "translating".
      boolean listening = ready && !paused && error.isEmpty()
        && now - own.optLong("activity_at") - serverOffset < 10000
        && (detailedState.equals("hearing") || detailedState.equals("translating"));
      // Más de 6 s sin audio nuevo en el servidor se muestra como recuperación.
      boolean audioStalled = ready && own.optLong("audio_at") > 0
        && now - own.optLong("audio_at") - serverOffset > 6000;
      // Checked in priority order: error, paused, recovering, not ready, stalled audio, active
      // listening, then plain listening.
      String state = !error.isEmpty() ? "En pausa"
        : paused ? "Micrófono silenciado"
        : own != null && own.optBoolean("recovering") ? "Recuperando audio…"
        : !ready ? "Conectando…"
        : audioStalled ? "Recuperando audio…"
        : listening ? (detailedState.equals("hearing") ? "Escuchando tu frase…" : "Traduciendo…") : "Escuchando";
      // The flag pulses only while audio is actually being heard or translated.
      setTranslationBadge(target, state, listening && !audioStalled, !error.isEmpty());
    } else setTranslationBadge(null, "", false, false);

    // Subtítulos del intérprete: la cabecera muestra quién habla y en qué idioma.
    JSONObject peer = voice.subtitlePeer();
    boolean subtitlesSetting = voice.settings.optString("mode").equals("subtitles");
    // The interpreter owns the panel when it has a subtitle peer, or when subtitles mode is chosen
    // even before any peer shows up.
    if (peer != null || subtitlesSetting) {
      // The card counts as the user's own when there is no peer, or when the peer id matches
      // self_id.
      boolean mine = peer == null || peer.optString("peer_id").equals(voice.state.optString("self_id"));
      String selected = voice.currentCaption();
      // En la tarjeta propia, el error de salida propio tiene prioridad.
      String failure = peer == null ? "" : peer.optString("error");
      if (mine && !voice.outgoingError().isEmpty()) failure = voice.outgoingError();
      // Without a peer, the heading language is the user's own target.
      String sourceLanguage = peer == null ? voice.settings.optString("target", "en")
        : peer.optString("target", "en");
      boolean ready = peer != null && peer.optBoolean("ready");
      boolean captionMuted = peer != null && peer.optBoolean("paused");
      // With a current caption, the heading names its speaker and language; otherwise it shows a
      // generic subtitles label.
      captionHeading.setText(!selected.isEmpty()
        ? voice.captionSpeaker + " · "
          + NativeInterpreter.language(voice.captionLanguage)
        : "SUBTÍTULOS · " + NativeInterpreter.language(
          sourceLanguage));
      String empty = mine
        ? (ready ? "Habla con naturalidad. La traducción aparecerá aquí."
          : "Conectando tus subtítulos…")
        : "Esperando los subtítulos de la otra persona…";
      captionText.setVisibility(View.VISIBLE);
      // Priority is error text, then a muted or waiting hint, then the caption itself.
      String text = !failure.isEmpty() ? failure : selected.isEmpty()
        ? (captionMuted ? (mine ? "El micrófono está silenciado."
          : "La otra persona tiene el micrófono silenciado.") : empty) : selected;
      showSubtitle(text);
      // layoutChrome runs only when visibility changes, because it moves the thumbnail and the
      // panel.
      if (captionPanel.getVisibility() != View.VISIBLE) {
        captionPanel.setVisibility(View.VISIBLE); layoutChrome();
      }
      return;
    }
    // Subtítulos directos no son traducción: solo muestro la transcripción automática.
    JSONObject state = e.captions.state;
    boolean enabled = state.optBoolean("enabled");
    String error = state.optString("error");
    // With plain captions off and no error, the panel is hidden and paging stops. subtitleValue is
    // reset so the next text starts fresh.
    if (!enabled && error.isEmpty()) {
      if (captionPanel.getVisibility() != View.GONE) {
        captionPanel.setVisibility(View.GONE); handler.removeCallbacks(pageSubtitle);
        subtitleValue = ""; layoutChrome();
      }
      return;
    }
    // An error replaces the heading.
    captionHeading.setText(!error.isEmpty() ? error
      : state.optBoolean("ready") ? "CC · ESPAÑOL" : "Conectando subtítulos…");
    // Only the newest caption line is shown.
    showSubtitle(enabled && !e.captions.lines.isEmpty()
      ? e.captions.lines.get(e.captions.lines.size() - 1).optString("text") : "Aquí verás lo que dice la otra persona.");
    // With an error and captions off, only the heading is visible.
    captionText.setVisibility(enabled ? View.VISIBLE : View.GONE);
    if (captionPanel.getVisibility() != View.VISIBLE) {
      captionPanel.setVisibility(View.VISIBLE); layoutChrome();
    }
  }

  // Cada texto nuevo empieza arriba y luego avanza de tres en tres renglones cada 3,8 s.
  private void showSubtitle(String value) {
    // Unchanged text returns early, so the one-second render does not reset the paging.
    if (value.equals(subtitleValue)) return;
    subtitleValue = value; subtitlePage = 0;
    // Removes any pending page before posting a new one, so only one paging chain runs.
    handler.removeCallbacks(pageSubtitle);
    captionText.setText(value); captionText.scrollTo(0, 0);
    handler.postDelayed(pageSubtitle, 3800);
  }

  /**
   * Shared path for answering an offer (false) and starting an outgoing room (true). Both end in
   * startCall once permissions are in place.
   */
  private void answer(boolean outgoingRoom) {
    // Does nothing while a permission dialog is open, a call is already running, or the service
    // socket is not connected.
    if (permissionPending || engine() != null || CallService.instance == null || CallService.instance.socket == null || !CallService.instance.socket.connected()) return;
    if (!outgoingRoom) {
      JSONObject incoming = CallService.instance.incoming;
      // Returns when there is no offer, or when the offer is not the call the intent asked for.
      if (incoming == null || (!requestedCall.isEmpty() && !requestedCall.equals(incoming.optString("call_id")))) return;
      // Returns without answering when CallRules.validInvitation rejects the offer at the current
      // time.
      if (!CallRules.validInvitation(incoming, System.currentTimeMillis())) return;
      // Copies the offer's room, call id and video flag, so the permission check and startCall use
      // them.
      room = incoming.optString("room_id"); invitation = incoming.optString("call_id"); video = incoming.optBoolean("video");
    }
    ArrayList<String> missing = new ArrayList<>();
    // The microphone is always needed; the camera only for video.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.RECORD_AUDIO);
    if (video && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.CAMERA);
    // Request code 81 marks the call permissions, and permissionPending blocks repeat attempts
    // until the result arrives.
    if (!missing.isEmpty()) { permissionPending = true; requestPermissions(missing.toArray(new String[0]), 81); return; }
    outgoingPending = false;
    // outgoingPending is cleared first, so render does not start the call a second time.
    CallService.instance.startCall(room, video, invitation);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    if (requestCode == 81) {
      permissionPending = false;
      // Reads the real grant state instead of the results array, so the check does not depend on
      // how the result arrays are filled.
      boolean audio = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
      boolean grantedVideo = !video || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
      // An empty invitation resumes the outgoing path. A non-empty one goes through the offer
      // checks again.
      if (audio && grantedVideo) answer(invitation.isEmpty());
      else { outgoingPending = false; status.setText("Permite el micrófono y la cámara para contestar."); Toast.makeText(this, "No se activó el audio: faltan permisos.", Toast.LENGTH_LONG).show(); }
    } else if (requestCode == 82 && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && CallService.instance != null) {
      // Camera permission was granted from the camera button, so the camera is turned on now.
      CallService.instance.camera();
    }
  }

  private void loadPhoto(String path) {
    // The same path returns early. A new path shows the default icon first, so an old photo does
    // not linger while the new one loads.
    if (path.equals(avatar)) return; avatar = path; photo.setImageResource(R.drawable.nexo_icon);
    // Only paths starting with this prefix are fetched; any other value keeps the icon.
    if (!path.startsWith("/api/auth/avatar/")) return;
    // Downloads and decodes on the Api.IO executor, off the UI thread.
    Api.IO.execute(() -> {
      try {
        byte[] bytes = Api.bytes(path, "GET", null);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Applies the bitmap only if this path is still the current avatar, so a slow earlier
        // download cannot replace a newer one. decodeByteArray returns null for data it cannot
        // decode.
        runOnUiThread(() -> { if (!isFinishing() && path.equals(avatar) && bitmap != null) photo.setImageBitmap(bitmap); });
      } catch (Exception ignored) { }
    });
  }

  private void renderVideo(NativeCallEngine e) {
    // Without an EGL context there is nothing to render into.
    if (e.egl == null) return;
    // Un renderer por cada track de video remoto activo, más el local si la cámara está encendida.
    LinkedHashMap<String, VideoTrack> desired = new LinkedHashMap<>();
    // A remote track is shown only when its peer info also reports video on.
    for (NativeCallEngine.Peer peer : e.peers.values()) if (peer.remoteVideo != null && peer.info.optBoolean("video")) desired.put(peer.id, peer.remoteVideo);
    if (e.video && e.localVideo != null) desired.put("local", e.localVideo);
    if (desired.equals(tracks)) return; // Sin cambios en los tracks no se recrean los renderers.
    // Any change rebuilds every renderer, not only the ones that changed.
    clearVideo();
    for (Map.Entry<String, VideoTrack> entry : desired.entrySet()) {
      boolean local = entry.getKey().equals("local");
      SurfaceViewRenderer renderer = new SurfaceViewRenderer(this);
      // The local view is mirrored, the usual look for a front camera.
      renderer.init(e.egl.getEglBaseContext(), null); renderer.setMirror(local);
      renderer.setEnableHardwareScaler(true); renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
      // Media overlay z-order keeps the local surface above the remote surfaces.
      if (local) { renderer.setZOrderMediaOverlay(true); selfVideo.addView(renderer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); }
      else remoteVideos.addView(renderer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
      // El video local va directo al renderer; los remotos pasan por InterpreterVideoSink.
      if (local) entry.getValue().addSink(renderer);
      else {
        // Remote frames go through InterpreterVideoSink, which is built with the interpreter, the
        // peer id and the renderer.
        InterpreterVideoSink translated = new InterpreterVideoSink(e.interpreter, entry.getKey(), renderer);
        translatedSinks.put(entry.getKey(), translated);
        entry.getValue().addSink(translated);
      }
      renderers.put(entry.getKey(), renderer); tracks.put(entry.getKey(), entry.getValue());
    }
    // The avatar hides only when at least one remote video is shown.
    remoteVideos.setVisibility(remoteVideos.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    photo.setVisibility(remoteVideos.getChildCount() > 0 ? View.GONE : View.VISIBLE);
    selfVideo.setVisibility(desired.containsKey("local") ? View.VISIBLE : View.GONE);
    // Tiles are laid out now, because the layout listener runs only when the root size changes.
    layoutVideoTiles();
  }

  private void layoutVideoTiles() {
    if (remoteVideos == null) return;
    // With one remote, the only tile keeps the full-size defaults.
    int count = remoteVideos.getChildCount(); if (count == 0) return;
    // Before the first layout the size is zero. The layout listener calls this again once there is
    // a size.
    int width = root.getWidth(), height = root.getHeight(); if (width <= 0 || height <= 0) return;
    for (int index = 0; index < count; index++) {
      int x = 0, y = 0, tileWidth = width, tileHeight = height;
      // With 2 remotes the tiles split the width in half. With 3 or more, the first fills the top
      // half and the others share the bottom half. Example for 1080x2000 px: tile 0 is 1080x1000 at
      // (0,0), tile 1 is 540x1000 at (0,1000), and tile 2 is 540x1000 at (540,1000).
      if (count == 2) { tileWidth = width / 2; x = index * tileWidth; }
      else if (count >= 3) {
        tileHeight = height / 2;
        if (index == 0) { tileWidth = width; y = 0; }
        else { tileWidth = width / (count - 1); x = (index - 1) * tileWidth; y = tileHeight; }
      }
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(tileWidth, tileHeight);
      params.leftMargin = x; params.topMargin = y;
      remoteVideos.getChildAt(index).setLayoutParams(params);
    }
  }

  private void clearVideo() {
    // Iterates over a copy of the keys, and the maps are cleared only after the loop.
    for (String id : new ArrayList<>(renderers.keySet())) {
      try {
        InterpreterVideoSink translated = translatedSinks.get(id);
        // Removes the sink that was added: the interpreter sink for remotes, the renderer itself
        // for the local track.
        tracks.get(id).removeSink(translated == null ? renderers.get(id) : translated);
        if (translated != null) translated.close();
      } catch (Exception ignored) { }
      // Release sits outside the try, so every renderer is freed even when removing its sink
      // throws.
      renderers.get(id).release();
    }
    renderers.clear(); tracks.clear(); translatedSinks.clear();
    // The null checks allow a call before the views are built.
    if (remoteVideos != null) { remoteVideos.removeAllViews(); remoteVideos.setVisibility(View.GONE); }
    if (selfVideo != null) { selfVideo.removeAllViews(); selfVideo.setVisibility(View.GONE); }
    // With no video left, the avatar placeholder shows again.
    if (photo != null) photo.setVisibility(View.VISIBLE);
  }

  /**
   * Converts dp to pixels and rounds to nearest. Example at density 2.75: 18 dp is 49.5, and
   * adding .5 then truncating gives 50 px.
   */
  private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
  private GradientDrawable rounded(int color, int radius) {
    // Each call returns a new drawable with a faint 1 dp white border.
    GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(radius));
    shape.setStroke(dp(1), 0x1affffff); return shape;
  }
  private TextView text(String value, int size, int color) {
    // Size is in sp, because setTextSize with one argument uses sp.
    TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color);
    view.setGravity(Gravity.START); view.setPadding(0, dp(3), 0, dp(3)); return view;
  }
  /**
   * Builds a round icon button whose description is also its tooltip.
   */
  private ImageButton icon(String symbol, String description) {
    ImageButton button = new ImageButton(this);
    button.setImageDrawable(new CallIcon(symbol, 0xffffffff));
    button.setContentDescription(description);
    button.setTooltipText(description);
    button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    button.setPadding(dp(13), dp(13), dp(13), dp(13));
    button.setBackground(rounded(0x20ffffff, 17));
    return button;
  }
  private void setControl(ImageButton button, String symbol, String description, boolean active) {
    // The tag caches "symbol:active", for example "mic-off:true", so the icon and background are
    // rebuilt only when that pair changes.
    String state = symbol + ":" + active;
    if (!state.equals(button.getTag())) {
      button.setTag(state);
      button.setImageDrawable(new CallIcon(symbol, active ? 0xff19313e : 0xffffffff));
      button.setBackground(rounded(active ? 0xffe5eef1 : 0x20ffffff, 17));
    }
    // Description and selected state are set on every call, since they are cheap and may change
    // with the same icon.
    button.setContentDescription(description); button.setTooltipText(description);
    button.setSelected(active);
  }
  private LinearLayout.LayoutParams dockButton(boolean end) {
    // Below 360 dp wide the dock shrinks: hang-up 52 × 48 dp instead of 56 × 50, other buttons 44
    // instead of 48 wide.
    boolean compact = getResources().getConfiguration().screenWidthDp < 360;
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
      dp(end ? (compact ? 52 : 56) : (compact ? 44 : 48)), dp(compact ? 48 : 50));
    params.setMargins(dp(compact ? 3 : 4), 0, dp(compact ? 3 : 4), 0);
    return params;
  }
  private Button button(String value, int color) {
    // Text keeps its own case, and the default button background is replaced by the rounded shape.
    Button button = new Button(this); button.setText(value); button.setTextSize(14); button.setTextColor(0xffffffff);
    button.setAllCaps(false); button.setBackground(rounded(color, 19)); button.setPadding(dp(12), dp(10), dp(12), dp(10));
    return button;
  }
  /**
   * Answer and reject are each 125 × 56 dp, with 5 dp on each side.
   */
  private LinearLayout.LayoutParams incomingButton() { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(125), dp(56)); params.setMargins(dp(5), 0, dp(5), 0); return params; }

  /**
   * setIntent makes getIntent return the new intent. Rendering right away reflects the new request
   * without waiting for the tick.
   */
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); readIntent(intent); render(); }
  /**
   * Volume keys control the call stream. The static reference points here again, and stopped is
   * cleared so video renders.
   */
  @Override protected void onResume() { super.onResume(); setVolumeControlStream(AudioManager.STREAM_VOICE_CALL); stopped = false; visible = new WeakReference<>(this); render(); }
  /**
   * Releases the renderers when the screen is not visible. render skips video until onResume,
   * while the call itself goes on.
   */
  @Override protected void onStop() { stopped = true; clearVideo(); super.onStop(); }
  /**
   * Clears the static reference only when it still points here, so a newer instance stays
   * reachable.
   */
  @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); if (translationPulse != null) translationPulse.cancel(); clearVideo(); if (visible.get() == this) visible.clear(); super.onDestroy(); }
}
