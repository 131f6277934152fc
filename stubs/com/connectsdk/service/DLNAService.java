// Stand-in for Connect SDK written from the app's calls: a UPnP MediaRenderer driven over SOAP (AVTransport, RenderingControl).
package com.connectsdk.service;

import com.connectsdk.core.Http;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.core.Util;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.PlaylistControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DLNAService extends DeviceService implements MediaPlayer, MediaControl, VolumeControl, PlaylistControl {
    static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    static final String[] CAPS = {"MediaPlayer.Play.Video", "MediaPlayer.Play.Audio", "MediaPlayer.Display.Image",
            "MediaPlayer.MediaInfo.Get", "MediaPlayer.Subtitle.SRT", "MediaControl.Any", "MediaControl.Play",
            "MediaControl.Pause", "MediaControl.Stop", "MediaControl.Seek", MediaControl.Duration, MediaControl.Position,
            "MediaControl.PlayState.Subscribe", "PlaylistControl.Next", "PlaylistControl.Previous"};
    static final String[] VOLUME_CAPS = {"VolumeControl.Get", "VolumeControl.Set"};

    final String avtUrl, rcUrl;
    final List<ServiceSubscription<PlayStateListener>> subscriptions = new CopyOnWriteArrayList<>();
    boolean polling, wasPlaying;

    public DLNAService(ServiceDescription sd, String avtUrl, String rcUrl) {
        super(sd, rcUrl == null ? CAPS : concat(CAPS, VOLUME_CAPS));
        this.avtUrl = avtUrl;
        this.rcUrl = rcUrl;
    }

    static String[] concat(String[] a, String[] b) {
        String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    String soap(String url, String type, String action, String args) throws Exception {
        if (url == null) throw new ServiceCommandError(0, action + ": not supported by this device");
        String env = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + type
                + "\"><InstanceID>0</InstanceID>" + args + "</u:" + action + "></s:Body></s:Envelope>";
        Http r = Http.request("POST", url, env, "Content-Type", "text/xml; charset=\"utf-8\"", "SOAPACTION", "\"" + type + "#" + action + "\"");
        if (r.code != 200) {
            String code = Http.tag(r.body, "errorCode"), desc = Http.tag(r.body, "errorDescription");
            throw new ServiceCommandError(code != null ? Integer.parseInt(code) : r.code,
                    action + " failed: " + (desc != null ? desc : "HTTP " + r.code));
        }
        return r.body;
    }

    String avt(String action, String args) throws Exception { return soap(avtUrl, AVT, action, args); }

    /** A play, pause or stop: the next poll reports the TV's state after it, even when it equals the last report. */
    String control(String action, String args) throws Exception {
        String r = avt(action, args);
        for (ServiceSubscription<PlayStateListener> s : subscriptions) s.last = null;
        return r;
    }

    // MediaPlayer

    @Override
    public void playMedia(MediaInfo mi, boolean shouldLoop, LaunchListener listener) {
        async(listener, () -> {
            avt("SetAVTransportURI", "<CurrentURI>" + Http.escape(mi.getUrl()) + "</CurrentURI><CurrentURIMetaData>"
                    + Http.escape(didl(mi)) + "</CurrentURIMetaData>");
            wasPlaying = false;
            control("Play", "<Speed>1</Speed>");
            return new MediaLaunchObject(new LaunchSession(), this);
        });
    }

    @Override
    public void displayImage(MediaInfo mi, LaunchListener listener) { playMedia(mi, false, listener); }

    static String didl(MediaInfo mi) {
        String mime = mi.getMimeType() == null || mi.getMimeType().isEmpty() ? "video/mp4" : mi.getMimeType();
        String kind = mime.startsWith("image") ? "imageItem" : mime.startsWith("audio") ? "audioItem.musicTrack" : "videoItem";
        String art = mi.getArtUrl() != null ? mi.getArtUrl() : mi.getIcon();
        StringBuilder b = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
                + " xmlns:sec=\"http://www.sec.co.kr/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\">");
        b.append("<dc:title>").append(Http.escape(mi.getTitle())).append("</dc:title>");
        b.append("<dc:description>").append(Http.escape(mi.getDescription())).append("</dc:description>");
        if (art != null && !art.isEmpty()) b.append("<upnp:albumArtURI>").append(Http.escape(art)).append("</upnp:albumArtURI>");
        b.append("<upnp:class>object.item.").append(kind).append("</upnp:class>");
        b.append("<res protocolInfo=\"http-get:*:").append(mime).append(":*\">").append(Http.escape(mi.getUrl())).append("</res>");
        SubtitleInfo s = mi.getSubtitleInfo();
        if (s != null) {
            String smime = s.getMimeType() != null ? s.getMimeType() : "text/srt";
            b.append("<res protocolInfo=\"http-get:*:").append(smime).append(":*\">").append(Http.escape(s.getUrl())).append("</res>");
            b.append("<sec:CaptionInfoEx sec:type=\"").append(smime.substring(smime.indexOf('/') + 1)).append("\">")
                    .append(Http.escape(s.getUrl())).append("</sec:CaptionInfoEx>");
        }
        return b.append("</item></DIDL-Lite>").toString();
    }

    @Override
    public void getMediaInfo(MediaInfoListener listener) {
        async(listener, () -> {
            String r = avt("GetMediaInfo", "");
            String meta = Http.unescape(Http.tag(r, "CurrentURIMetaData"));
            Matcher m = Pattern.compile("protocolInfo=\"[^:]*:[^:]*:([^:\"]*)").matcher(meta == null ? "" : meta);
            return new MediaInfo.Builder(Http.unescape(Http.tag(r, "CurrentURI")), m.find() ? m.group(1) : null)
                    .setTitle(Http.unescape(Http.tag(meta, "title")))
                    .setDescription(Http.unescape(Http.tag(meta, "description")))
                    .setArtUrl(Http.unescape(Http.tag(meta, "albumArtURI"))).build();
        });
    }

    // MediaControl

    @Override
    public MediaControl getMediaControl() { return this; }

    @Override
    public void play(ResponseListener<Object> listener) { async(listener, () -> control("Play", "<Speed>1</Speed>")); }

    @Override
    public void pause(ResponseListener<Object> listener) { async(listener, () -> control("Pause", "")); }

    /** A stop asked for here is not reported as Finished. */
    @Override
    public void stop(ResponseListener<Object> listener) {
        wasPlaying = false;
        async(listener, () -> control("Stop", ""));
    }

    @Override
    public void seek(long position, ResponseListener<Object> listener) {
        long s = position / 1000;
        String target = String.format(java.util.Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        async(listener, () -> avt("Seek", "<Unit>REL_TIME</Unit><Target>" + target + "</Target>"));
    }

    /** "H:MM:SS[.fff]" in ms, or null when the device gives no time. */
    static Long millis(String t) {
        Matcher m = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d+))?").matcher(t == null ? "" : t);
        if (!m.matches()) return null;
        long ms = (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3))) * 1000;
        return m.group(4) == null ? ms : ms + Long.parseLong((m.group(4) + "00").substring(0, 3));
    }

    @Override
    public void getPosition(PositionListener listener) {
        async(listener, () -> {
            Long p = millis(Http.tag(avt("GetPositionInfo", ""), "RelTime"));
            if (p == null) throw new ServiceCommandError(0, "Position not available");
            return p;
        });
    }

    @Override
    public void getDuration(DurationListener listener) {
        async(listener, () -> {
            Long d = millis(Http.tag(avt("GetPositionInfo", ""), "TrackDuration"));
            if (d == null) d = millis(Http.tag(avt("GetMediaInfo", ""), "MediaDuration"));
            if (d == null) throw new ServiceCommandError(0, "Duration not available");
            return d;
        });
    }

    /** Polls GetTransportInfo each second while a listener is subscribed; each subscription hears changes (see control). */
    @Override
    public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
        ServiceSubscription<PlayStateListener> s = new ServiceSubscription<>(listener);
        subscriptions.add(s);
        synchronized (this) {
            // Play state is found by polling here, unlike Connect SDK's own DLNA service, which
            // learns of changes through UPnP event subscriptions.
            if (!polling) {
                polling = true;
                Util.runInBackground(this::poll);
            }
        }
        return s;
    }

    @Override
    public void unsubscribe(ServiceSubscription<?> subscription) {
        if (subscription == null) subscriptions.clear();
        else subscriptions.remove(subscription);
    }

    void poll() {
        while (true) {
            synchronized (this) {
                subscriptions.removeIf(s -> s.getListeners().isEmpty());
                if (subscriptions.isEmpty()) {
                    polling = false;
                    return;
                }
            }
            Object state;
            try {
                state = status(Http.tag(avt("GetTransportInfo", ""), "CurrentTransportState"));
            } catch (ServiceCommandError e) {
                state = e;
            } catch (Exception e) {
                state = new ServiceCommandError(0, e.toString());
            }
            for (ServiceSubscription<PlayStateListener> s : subscriptions) {
                if (state.equals(s.last) || state instanceof ServiceCommandError && s.last instanceof ServiceCommandError) continue;
                s.last = state;
                for (PlayStateListener l : s.getListeners()) {
                    if (state instanceof ServiceCommandError) Util.postError(l, (ServiceCommandError) state);
                    else Util.postSuccess(l, (PlayStateStatus) state);
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    PlayStateStatus status(String state) {
        switch (String.valueOf(state)) {
            case "PLAYING":
                wasPlaying = true;
                return PlayStateStatus.Playing;
            case "PAUSED_PLAYBACK":
                return PlayStateStatus.Paused;
            case "TRANSITIONING":
                return PlayStateStatus.Buffering;
            case "STOPPED":
                if (wasPlaying) {
                    wasPlaying = false;
                    return PlayStateStatus.Finished;
                }
        }
        return PlayStateStatus.Idle;
    }

    // VolumeControl

    @Override
    public VolumeControl getVolumeControl() { return this; }

    @Override
    public void getVolume(VolumeListener listener) {
        async(listener, () -> Integer.parseInt(Http.tag(soap(rcUrl, RC, "GetVolume", "<Channel>Master</Channel>"), "CurrentVolume")) / 100f);
    }

    @Override
    public void setVolume(float volume, ResponseListener<Object> listener) {
        async(listener, () -> soap(rcUrl, RC, "SetVolume", "<Channel>Master</Channel><DesiredVolume>" + Math.round(volume * 100) + "</DesiredVolume>"));
    }

    // PlaylistControl

    @Override
    public void next(ResponseListener<Object> listener) { async(listener, () -> avt("Next", "")); }

    @Override
    public void previous(ResponseListener<Object> listener) { async(listener, () -> avt("Previous", "")); }
}
