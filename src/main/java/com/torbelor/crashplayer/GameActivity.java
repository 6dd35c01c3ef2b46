package com.torbelor.crashplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Full-screen host for one running game. It owns the SurfaceView the native runtime draws to,
 * forwards touch and gamepad input to native, and maps surface and activity lifecycle callbacks
 * onto native init, pause, resume and destroy.
 */
public class GameActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = "GameActivity";
    
    static {
        // Load the shared C++ runtime before CrashCore
        System.loadLibrary("c++_shared");
        System.loadLibrary("crashcore");
    }
    
    private SurfaceView surfaceView;
    private String gamePath;
    private String savesPath;
    private boolean gameInitialized = false;
    private boolean gameRunning = false;
    private boolean surfaceAlive = false; // true only between surfaceChanged/surfaceDestroyed
    
    // The live GameActivity instance for the current session. Set in onCreate(),
    // cleared in onDestroy(). onGameExited() and rumbleGamepad() use it to reach
    // the activity from static callbacks.
    private static GameActivity currentInstance;

    // Intent extras
    public static final String EXTRA_GAME_PATH = "game_path";
    public static final String EXTRA_SAVES_PATH = "saves_path";
    public static final String EXTRA_ORIENTATION = "orientation";

    /**
     * Device assignment: each physical gamepad (InputDevice id) is mapped to a
     * slot 0-3 derived from its controller number. Used only on the main thread
     * (InputManager callbacks + dispatch run there), so no locking.
     */
    private final SparseIntArray deviceSlots = new SparseIntArray(); // deviceId -> slot 0..3
    /** Last state of the synthetic D-pad buttons per slot (-1/0/+1) — diffed so each press/release fires exactly one button event. */
    private final int[] hatXDir = new int[4];
    private final int[] hatYDir = new int[4];

    /**
     * Analog-axis forwarding, batched per frame. Axis motion only *stages* the
     * latest value; a single pending frame callback later forwards at most one
     * JNI call per dirty [slot][axis] per frame, and only when the value moved
     * past a small epsilon. Main-thread only, so no locking.
     */
    private static final float AXIS_FORWARD_EPSILON = 0.02f;
    /**
     * Indexed [slot 0..3][axis 0..7]. dispatchGenericMotionEvent only stages axes 0, 1, 2, 3, 6
     * and 7, so indices 4 and 5 stay 0 and are never flushed.
     */
    private final float[][] pendingAxis = new float[4][8];
    /**
     * Starts at 0, so a first reading within 0.02 of center is never sent. Native keeps its own
     * initial value until the stick moves past the epsilon.
     */
    private final float[][] lastForwardedAxis = new float[4][8];
    private final boolean[][] axisDirty = new boolean[4][8];
    private boolean axisFlushScheduled = false;
    private final Choreographer.FrameCallback axisFlushCallback = frameNanos -> {
        // Cleared first, so any value staged after this frame posts a fresh callback instead of
        // being dropped.
        axisFlushScheduled = false;
        for (int slot = 0; slot < 4; slot++) {
            for (int axis = 0; axis < 8; axis++) {
                if (axisDirty[slot][axis]) {
                    axisDirty[slot][axis] = false;
                    // The epsilon is measured against what native last received, not against the
                    // previous event. With 0.01 steps from 0, values 0.01 and 0.02 are held back
                    // and 0.03 is the first one sent.
                    lastForwardedAxis[slot][axis] = pendingAxis[slot][axis];
                    // A slot stays dirty even if later events drift back within epsilon, so the
                    // newest staged value is what gets sent.
                    nativeGamepadAxis(slot, axis, pendingAxis[slot][axis]);
                }
            }
        }
    };

    /**
     * Hot-plug support: InputManager notifies us when a controller connects
     * or disconnects mid-session so we can update the gamepad slot the native
     * side tracks. We assign a slot per device id on connect (see
     * {@link #addGamepadDevice}).
     */
    private InputManager inputManager;
    private final InputManager.InputDeviceListener gamepadDeviceListener = new InputManager.InputDeviceListener() {
        @Override
        public void onInputDeviceAdded(int deviceId) {
            addGamepadDevice(deviceId);
        }

        @Override
        public void onInputDeviceRemoved(int deviceId) {
            // Only ids that were accepted in addGamepadDevice have an entry, so removing a
            // keyboard or touch device does nothing here.
            int idx = deviceSlots.indexOfKey(deviceId);
            if (idx >= 0) {
                int slot = deviceSlots.valueAt(idx);
                deviceSlots.removeAt(idx);
                nativeGamepadDisconnected(slot);
            }
        }

        @Override
        public void onInputDeviceChanged(int deviceId) { /* no-op */ }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any native call, so callbacks fired during nativeInit can already reach this
        // instance.
        currentInstance = this;
        
        // Get parameters from intent
        gamePath = getIntent().getStringExtra(EXTRA_GAME_PATH);
        savesPath = getIntent().getStringExtra(EXTRA_SAVES_PATH);
        String orientation = getIntent().getStringExtra(EXTRA_ORIENTATION);
        
        Log.i(TAG, "Starting game: " + gamePath);
        Log.i(TAG, "Saves path: " + savesPath);
        Log.i(TAG, "Orientation: " + orientation);
        
        // Set orientation based on preference
        if ("portrait".equalsIgnoreCase(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("all".equalsIgnoreCase(orientation)) {
            // SENSOR follows the device's physical orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            // Default to landscape
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        
        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Hide system bars for immersive experience
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
        
        // Create surface view wrapped in a frame layout so we can add the exit button
        FrameLayout frameLayout = new FrameLayout(this);
        surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        
        frameLayout.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        
        // Add translucent exit button overlay
        addExitButton(frameLayout);
        
        setContentView(frameLayout);
        
        // Hide system bars using WindowInsetsController
        WindowInsetsControllerCompat windowInsetsController =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        
        // Forward touches on the surface view to native code
        surfaceView.setOnTouchListener((v, event) -> {
            handleTouchEvent(event);
            // Consuming every event, including ACTION_DOWN, keeps the MOVE and UP events of the
            // gesture coming to this listener.
            return true;
        });
    }
    
    private void handleTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        final int actionIndex = event.getActionIndex();
        // For ACTION_POINTER_DOWN and ACTION_POINTER_UP, the action index names the pointer that
        // changed. For ACTION_MOVE it is 0 and these values are not used.
        final int pointerId = event.getPointerId(actionIndex);
        final float x = event.getX(actionIndex);
        final float y = event.getY(actionIndex);
        
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                nativeTouchBegan(x, y, pointerId);
                break;
            // Only the current position of each pointer is sent. Historical samples batched into
            // the event are not forwarded.
            case MotionEvent.ACTION_MOVE:
                // Move uses all pointers
                for (int i = 0; i < event.getPointerCount(); i++) {
                    nativeTouchMoved(
                        event.getX(i),
                        event.getY(i),
                        event.getPointerId(i)
                    );
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                nativeTouchEnded(x, y, pointerId);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends every pointer still down
                for (int i = 0; i < event.getPointerCount(); i++) {
                    nativeTouchEnded(event.getX(i), event.getY(i), event.getPointerId(i));
                }
                break;
        }
    }
    
    // ============================
    // Gamepad input
    // ============================

    /**
     * Map an Android keycode to TorbeLor's gamepad button name, or null if
     * the key is not a gamepad button.
     */
    private static String keyCodeToButton(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A: return "A";
            case KeyEvent.KEYCODE_BUTTON_B: return "B";
            case KeyEvent.KEYCODE_BUTTON_X: return "X";
            case KeyEvent.KEYCODE_BUTTON_Y: return "Y";
            case KeyEvent.KEYCODE_BUTTON_L1: return "LB";
            case KeyEvent.KEYCODE_BUTTON_R1: return "RB";
            case KeyEvent.KEYCODE_BUTTON_L2: return "LT";
            case KeyEvent.KEYCODE_BUTTON_R2: return "RT";
            case KeyEvent.KEYCODE_BUTTON_SELECT: return "SELECT";
            case KeyEvent.KEYCODE_BUTTON_START: return "START";
            case KeyEvent.KEYCODE_BUTTON_MODE: return "GUIDE";
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return "L3";
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return "R3";
            // D-pad also arrives as key events on some controllers (real D-pad
            // buttons, not the AXIS_HAT_X/Y values handled in updateHat()).
            case KeyEvent.KEYCODE_DPAD_UP: return "UP";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "DOWN";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "LEFT";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "RIGHT";
            default: return null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Runs before the view hierarchy, so mapped gamepad keys never reach the exit button or
        // other focused views. Unmapped keys, such as BACK, fall through to super.
        if (isFromGamepad(event.getSource())) {
            String button = keyCodeToButton(event.getKeyCode());
            if (button != null) {
                int slot = slotForDevice(event.getDeviceId());
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Auto-repeat while held is swallowed, so native sees one press per physical
                    // push. The event is still consumed.
                    if (event.getRepeatCount() == 0) {
                        nativeGamepadButton(slot, button, true);
                    }
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    nativeGamepadButton(slot, button, false);
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only joystick MOVE events carry stick, trigger and hat axes. Everything else keeps
        // default handling.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                || event.getAction() != MotionEvent.ACTION_MOVE) {
            return super.dispatchGenericMotionEvent(event);
        }
        int slot = slotForDevice(event.getDeviceId());
        forwardAxis(slot, 0, event.getAxisValue(MotionEvent.AXIS_X));
        forwardAxis(slot, 1, event.getAxisValue(MotionEvent.AXIS_Y));
        forwardAxis(slot, 2, event.getAxisValue(MotionEvent.AXIS_Z));
        forwardAxis(slot, 3, event.getAxisValue(MotionEvent.AXIS_RZ));
        // Controllers report the left trigger on either AXIS_LTRIGGER or AXIS_BRAKE and leave the
        // other at 0. Taking the max accepts whichever one is live. The same applies to RTRIGGER
        // and GAS.
        forwardAxis(slot, 6, Math.max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_BRAKE)));
        forwardAxis(slot, 7, Math.max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_GAS)));
        // Hats are not staged like analog axes. They are turned into button events immediately, so
        // D-pad presses are not delayed to the next frame.
        updateHat(slot, hatXDir, event.getAxisValue(MotionEvent.AXIS_HAT_X), "LEFT", "RIGHT");
        updateHat(slot, hatYDir, event.getAxisValue(MotionEvent.AXIS_HAT_Y), "UP", "DOWN");
        return true;
    }

    /** Stage a moved axis value; the next vsync batches it out to native. */
    private void forwardAxis(int slot, int axis, float value) {
        // Guards the array bounds. slotForDevice already caps to 0..3.
        if (slot < 0 || slot >= pendingAxis.length) return;
        pendingAxis[slot][axis] = value;
        if (Math.abs(value - lastForwardedAxis[slot][axis]) > AXIS_FORWARD_EPSILON) {
            axisDirty[slot][axis] = true;
            if (!axisFlushScheduled) {
                axisFlushScheduled = true;
                // At most one callback is pending, so many motion events within one frame cost a
                // single flush.
                Choreographer.getInstance().postFrameCallback(axisFlushCallback);
            }
        }
    }

    /** Convert a hat axis (-1/0/+1) into discrete Left/Right or Up/Down button events. */
    private void updateHat(int slot, int[] hatState, float value, String negative, String positive) {
        // The dead zone is 0.5. A reading of -0.7 counts as -1 (negative pressed), and 0.3 counts
        // as released.
        int dir = value < -0.5f ? -1 : (value > 0.5f ? 1 : 0);
        if (dir == hatState[slot]) return;
        // Release the old direction before pressing the new one. Going from -1 to +1 sends LEFT
        // up, then RIGHT down, so both are never reported as held.
        if (hatState[slot] == -1) nativeGamepadButton(slot, negative, false);
        else if (hatState[slot] == 1) nativeGamepadButton(slot, positive, false);
        if (dir == -1) nativeGamepadButton(slot, negative, true);
        else if (dir == 1) nativeGamepadButton(slot, positive, true);
        hatState[slot] = dir;
    }

    private static boolean isFromGamepad(int source) {
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
    }

    /**
     * Track a newly added gamepad under its slot and notify native.
     */
    private void addGamepadDevice(int deviceId) {
        // Prevents a second connected event when the startup scan in registerGamepadListener runs
        // again on every resume.
        if (deviceSlots.indexOfKey(deviceId) >= 0) return; // already known
        InputDevice device = InputDevice.getDevice(deviceId);
        // Skips touchscreens, keyboards and devices that vanished before this lookup.
        if (device == null || !isFromGamepad(device.getSources())) return;
        // Several device ids can land on the same slot, because unknown numbers map to 0 and
        // anything past 4 is capped at 3.
        int slot = slotForDevice(deviceId);
        deviceSlots.put(deviceId, slot);
        String name = device.getName();
        nativeGamepadConnected(slot, name != null ? name : "Gamepad");
    }

    /** Slot 0-3 for a device from its 1-based controller number; 0 when unknown, capped at 3. */
    private int slotForDevice(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        int controllerNumber = device != null ? device.getControllerNumber() : 0;
        // Controller number 1 gives slot 0 and 2 gives slot 1. Number 6 gives 5, capped to 3.
        // Number 0 (unassigned) or a missing device gives slot 0.
        int slot = controllerNumber > 0 ? controllerNumber - 1 : 0;
        return Math.min(slot, 3);
    }

    /** Register with InputManager to receive hot-plug notifications. Call from onResume. */
    private void registerGamepadListener() {
        if (inputManager == null) {
            inputManager = (InputManager) getSystemService(INPUT_SERVICE);
        }
        if (inputManager != null) {
            // A null handler delivers callbacks on the calling thread's looper, which is the main
            // thread here. The slot map relies on that, since it is not locked.
            inputManager.registerInputDeviceListener(gamepadDeviceListener, null);
            // Drop any controller that disconnected while we were paused.
            for (int i = deviceSlots.size() - 1; i >= 0; i--) {
                int id = deviceSlots.keyAt(i);
                if (InputDevice.getDevice(id) == null) gamepadDeviceListener.onInputDeviceRemoved(id);
            }
            // Pick up any controller already connected.
            for (int id : InputDevice.getDeviceIds()) {
                addGamepadDevice(id);
            }
        }
    }

    /** Stop receiving hot-plug notifications. Call from onPause to avoid leaks. */
    private void unregisterGamepadListener() {
        if (inputManager != null) {
            inputManager.unregisterInputDeviceListener(gamepadDeviceListener);
        }
    }

    /**
     * Trigger force-feedback. {@code slot} identifies which player's gamepad
     * to vibrate: we find an InputDevice currently assigned to that slot and
     * request vibration on its internal Vibrator. {@code deviceOnly} instead
     * vibrates the phone's built-in motor.
     *
     * Best-effort: returns silently if no matching InputDevice exists, or
     * the device has no vibrator.
     */
    public static void rumbleGamepad(final int slot, final float low, final float high, final int timeMs, final boolean deviceOnly) {
        final GameActivity act = currentInstance;
        // After onDestroy clears the instance, rumble requests are dropped.
        if (act == null) return;
        Vibrator v = deviceOnly ? act.deviceVibrator() : act.controllerVibrator(slot);
        if (v == null || !v.hasVibrator()) return;
        // A single-amplitude one-shot cannot drive two motors separately, so the stronger of the
        // two requested intensities is used.
        float strength = Math.max(low, high);
        // A zero duration or zero strength stops any vibration already in progress.
        if (timeMs <= 0 || strength <= 0f) {
            v.cancel();
            return;
        }
        // VibrationEffect rejects an amplitude of 0, so the result is clamped to 1..255. For
        // example, 0.5 gives round(127.5) = 128, 0.001 rounds to 0 and is raised to 1, and 1.4 is
        // capped at 255.
        int amp = Math.max(1, Math.min(255, Math.round(strength * 255f)));
        v.vibrate(VibrationEffect.createOneShot(timeMs, amp));
    }

    /** The connected controller's built-in motor(s), picked by TorbeLor slot. */
    private Vibrator controllerVibrator(int slot) {
        int deviceId = -1;
        for (int i = 0; i < deviceSlots.size(); i++) {
            // If several devices share the slot, the first entry found is used.
            if (deviceSlots.valueAt(i) == slot) { deviceId = deviceSlots.keyAt(i); break; }
        }
        if (deviceId < 0) return null; // no controller assigned to that slot
        InputDevice dev = InputDevice.getDevice(deviceId);
        if (dev == null) return null;
        // On API 31 and later, a device's motors are exposed through VibratorManager. Earlier
        // versions only offer getVibrator().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = dev.getVibratorManager();
            return vm != null ? vm.getDefaultVibrator() : null;
        }
        return dev.getVibrator();
    }

    /** The phone's built-in vibrator. */
    private Vibrator deviceVibrator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
            return vm != null ? vm.getDefaultVibrator() : null;
        }
        return (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    // ============================
    // SurfaceHolder.Callback
    // ============================
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
        // Don't resume here — let surfaceChanged handle both first-init and subsequent resume
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "surfaceChanged: " + width + "x" + height);
        Surface surface = holder.getSurface();
        
        if (!gameInitialized) {
            // First time: initialize the game
            Log.i(TAG, "Initializing game...");
            // A return of 0 means success. Any other code ends the activity.
            int result = nativeInit(surface, width, height, gamePath, savesPath);
            
            if (result == 0) {
                Log.i(TAG, "Game initialized successfully");
                gameInitialized = true;
                gameRunning = true;
                
                // Defer render thread startup to the next Choreographer vsync.
                Choreographer.getInstance().postFrameCallback(frameTimeNanos -> {
                    Log.i(TAG, "Starting render thread (deferred to vsync)");
                    nativeStartRenderThread();
                });
            } else {
                Log.e(TAG, "Game initialization failed with code: " + result);
                // gameInitialized stays false, so onPause, onResume and onDestroy make no native
                // calls for a failed start.
                finish();
            }
        } else {
            // Surface was recreated (resume/rotation) — stop the render thread,
            // swap the surface, then restart. Stopping first prevents a race
            // where the render thread draws to a half-destroyed surface.
            Log.i(TAG, "Surface changed — stopping render thread for safe surface swap");
            // Also runs when surfaceDestroyed already stopped the thread, and on plain size
            // changes while it is running. Native stop has to accept both cases.
            nativeStopRenderThread();
            nativeSurfaceChanged(surface, width, height);
            gameRunning = true;
            Choreographer.getInstance().postFrameCallback(frameTimeNanos -> {
                Log.i(TAG, "Restarting render thread (deferred to vsync)");
                nativeStartRenderThread();
            });
        }
        surfaceAlive = true;
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
        // Stop render thread before the surface dies so nothing tries to draw
        // to a destroyed surface.
        if (gameRunning) {
            nativeStopRenderThread();
            gameRunning = false;
        }
        surfaceAlive = false;
    }
    
    // ============================
    // Activity Lifecycle
    // ============================
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        // Unregistered while paused. Devices that connect or disconnect in this window are picked
        // up by the rescan in onResume.
        unregisterGamepadListener();
        
        if (gameInitialized) {
            nativePause();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // Re-apply immersive mode on resume.
        // IMMERSIVE_STICKY auto-hides bars and peeks only on swipe.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );

        if (gameInitialized) {
            // Native resume comes before the hot-plug rescan, so connect events arrive at a
            // running game.
            nativeResume();
        }
        // Hot-plug: pick up any controllers connected or disconnected while we were paused.
        registerGamepadListener();
    }
    
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Cleared first, so native callbacks racing with teardown see null and return instead of
        // touching a dying activity.
        currentInstance = null;
        gameRunning = false;
        VideoPlayer.stopAll(); // release any in-game video players
        
        if (gameInitialized) {
            // Native teardown runs only if nativeInit succeeded, and the flag is reset so it
            // cannot run twice.
            nativeDestroy();
            gameInitialized = false;
        }
        
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        // super is not called, so BACK never closes the game without confirmation.
        showExitConfirmation();
    }
    
    // ============================
    // Exit Button
    // ============================
    
    /**
     * Add a small semi-transparent exit button in the top-left corner.
     */
    private void addExitButton(FrameLayout parent) {
        ImageButton exitBtn = new ImageButton(this);
        exitBtn.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        exitBtn.setColorFilter(Color.WHITE);
        
        // Translucent black circle
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.argb(100, 0, 0, 0));
        exitBtn.setBackground(bg);
        
        // 36dp circular button with 12dp margin from top-left
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        int margin = (int) (12 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.TOP | Gravity.START;
        params.setMargins(margin, margin, 0, 0);
        exitBtn.setLayoutParams(params);
        exitBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        exitBtn.setPadding(size / 6, size / 6, size / 6, size / 6);
        
        exitBtn.setOnClickListener(v -> showExitConfirmation());
        
        parent.addView(exitBtn);
    }
    
    /**
     * Show a confirmation dialog before exiting the game.
     */
    private void showExitConfirmation() {
        new AlertDialog.Builder(this)
            .setTitle("Exit Game?")
            .setMessage("Your progress since the last save will be lost.")
            .setPositiveButton("Exit", (dialog, which) -> {
                // The render thread is stopped before finish(), so it does not draw while the
                // surface and the engine are torn down. Marked not running, surfaceDestroyed does
                // not stop it again.
                if (gameRunning) nativeStopRenderThread();
                gameRunning = false;
                finish();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    // ============================
    // Native methods
    // ============================
    
    /**
     * Called from native code to signal that the game has exited.
     * When an error message is present, shows a dialog with it so the user
     * sees why the game stopped; otherwise the activity simply finishes.
     */
    @SuppressWarnings("unused") // called from native code
    public static void onGameExited(int exitCode, String error) {
        Log.i(TAG, "Game exited with code " + exitCode
                + (error != null ? ", error: " + error : ""));
        GameActivity act = currentInstance;
        // If the user already chose to exit, no error dialog is shown over a closing screen.
        if (act == null || act.isFinishing()) return;
        // This callback may arrive off the main thread, so the dialog and
        // finish() are posted to the UI thread.
        VideoPlayer.stopAll();
        act.gameRunning = false;
        act.runOnUiThread(() -> {
            // Checked again, because the activity may have finished between the post and this run.
            if (act.isFinishing() || act.isDestroyed()) return;
            if (error != null && !error.isEmpty()) {
                // Stay until the dialog is dismissed, then close the game screen.
                new AlertDialog.Builder(act)
                        .setTitle("Program Error")
                        .setMessage(error)
                        .setCancelable(false)
                        .setPositiveButton("OK", (d, w) -> act.finish())
                        .show();
            } else {
                act.finish();
            }
        });
    }
    
    private static native int nativeInit(Surface surface, int width, int height, String gamePath, String savesPath);
    private static native void nativeStartRenderThread();
    private static native void nativeStopRenderThread();
    private static native void nativeSurfaceChanged(Surface surface, int width, int height);
    private static native void nativeResume();
    private static native void nativePause();
    private static native void nativeDestroy();
    private static native void nativeTouchBegan(float x, float y, long pointerId);
    private static native void nativeTouchMoved(float x, float y, long pointerId);
    private static native void nativeTouchEnded(float x, float y, long pointerId);

    // Gamepad input (slot 0-3; buttons are TorbeLor names like "A")
    private static native void nativeGamepadConnected(int slot, String name);
    private static native void nativeGamepadDisconnected(int slot);
    private static native void nativeGamepadButton(int slot, String button, boolean down);
    private static native void nativeGamepadAxis(int slot, int axis, float value);
}
