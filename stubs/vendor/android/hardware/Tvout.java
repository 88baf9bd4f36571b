package android.hardware;

/**
 * Stand-in for a Samsung device's TV-out platform class (android.hardware.Tvout), which exists only
 * in that firmware. It lets com.android.server.TvoutService compile; nothing in the app starts that
 * service. Every call answers as a device with no TV-out connected: false or 0.
 */
public class Tvout {

    public int IsExternalSupport3D() {
        return 0;
    }

    public int SetExternal3DMode(int mode) {
        return 0;
    }

    public boolean TvoutCreateSmartDockSurface() {
        return false;
    }

    public boolean TvoutDestroySmartDockSurface() {
        return false;
    }

    public int TvoutGetAudioChannel() {
        return 0;
    }

    public boolean TvoutGetCableStatus() {
        return false;
    }

    public boolean TvoutGetEVFStatus() {
        return false;
    }

    public int TvoutGetResolution() {
        return 0;
    }

    public int TvoutGetSmartDockSurfaceStatus() {
        return 0;
    }

    public boolean TvoutGetStatus() {
        return false;
    }

    public boolean TvoutGetSubtitleStatus() {
        return false;
    }

    public boolean TvoutGetSuspendStatus() {
        return false;
    }

    public int TvoutGetVideoMode() {
        return 0;
    }

    public int TvoutGetVideoRotation() {
        return 0;
    }

    public boolean TvoutPostSubtitle(String subtitle, int timeout) {
        return false;
    }

    public boolean TvoutPostSuspend(String message) {
        return false;
    }

    public boolean TvoutPostSuspendWithFontSize(String message, int fontsize) {
        return false;
    }

    public int TvoutRegisterEVF(boolean on) {
        return 0;
    }

    public boolean TvoutSetCableStatus(boolean status) {
        return false;
    }

    public boolean TvoutSetDefaultString(String toast) {
        return false;
    }

    public boolean TvoutSetEVFStatus(boolean active) {
        return false;
    }

    public boolean TvoutSetExternalUITransform(int transform) {
        return false;
    }

    public boolean TvoutSetForceMirrorMode(boolean state) {
        return false;
    }

    public boolean TvoutSetFrontCameraRotation(int rotationDegrees) {
        return false;
    }

    public boolean TvoutSetGpuLock(String rest_lock_path, int value) {
        return false;
    }

    public boolean TvoutSetOrientation(int cameraOrientation) {
        return false;
    }

    public boolean TvoutSetOutputMode(int mode) {
        return false;
    }

    public boolean TvoutSetPause(boolean status) {
        return false;
    }

    public boolean TvoutSetRearCameraRotation(int rotationDegrees) {
        return false;
    }

    public boolean TvoutSetResolution(int mode) {
        return false;
    }

    public boolean TvoutSetStatus(boolean on) {
        return false;
    }

    public boolean TvoutSetSubtitleStatus(boolean status) {
        return false;
    }

    public boolean TvoutSetSuspendStatus(boolean status) {
        return false;
    }

    public boolean TvoutSetVideoMode(int type) {
        return false;
    }

    public boolean TvoutSetVideoRotation(int rotationDegrees) {
        return false;
    }

    public boolean TvoutSetWFDStatus(boolean status) {
        return false;
    }

    public boolean TvoutStartStopVFBThread(int height, int width, boolean start) {
        return false;
    }

    public boolean TvoutVideoPlayingStatus(boolean playing) {
        return false;
    }
}
