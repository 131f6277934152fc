/*
 * Turns play-state reports from a Connect SDK media control into updates of the GUI's shared
 * playback flags and delayed follow-up work. Each report goes onto lastPStates, newest first, and
 * a Finished that arrives within five seconds of the last handled report after recent buffering is
 * dropped. Other reports stamp lastPSRes and are mapped to a code that drives pause handling,
 * end-of-media handling, delayed error or finish checks, or position polling. lastPState is then
 * updated, except on the early returns.
 */
package amo.castie.xbox.playstation;

import android.util.Log;
import android.view.View;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.Iterator;

final class PlayStateHandler implements MediaControl.PlayStateListener {
    final CastieGUI gui;

    @Override
    public final void onError(ServiceCommandError error)
    {
        if(error != null && error.getMessage() != null && gui.isDebug)
            Log.i(CastieGUI.TAG, "PSLErr: " + error.getMessage());
    }

    @Override
    public final void onSuccess(MediaControl.PlayStateStatus playStateStatus)
    {
        long now = System.currentTimeMillis();
        if(gui.isDebug)
            Log.i(CastieGUI.TAG, "PSL: " + playStateStatus + " " + (now - gui.lastPSRes));
        String state = playStateStatus.toString();
        // After the add, a size of 10 drops the oldest entry, so at most nine remain.
        gui.lastPStates.add(0, state);
        if(gui.lastPStates.size() >= 10)
            gui.lastPStates.remove(gui.lastPStates.size() - 1);
        // Look for a recent Buffering state among the last three states
        Iterator<String> iterator = gui.lastPStates.iterator();
        // seen counts entries; recentBuffering is set if Buffering is among the newest three,
        // including the one just added.
        int seen = 0;
        boolean recentBuffering = false;
        do
        {
            if(!iterator.hasNext())
                break;
            String recent = iterator.next();
            seen++;
            if(seen > 3)
                break;
            if(recent.equals("Buffering"))
                recentBuffering = true;
        } while(true);
        // A Finished shortly after buffering is ignored
        if(now - gui.lastPSRes <= 5000L && state.equals("Finished") && recentBuffering)
        {
            // Example: a Buffering handled at t=12000 stamps lastPSRes, and a Finished at t=14000
            // is 2000 ms later, so it only clears setBuff and returns, stamping nothing.
            if(gui.isDebug)
                Log.i(CastieGUI.TAG, "PSL_EF: " + (now - gui.lastPSRes));
            gui.setBuff = false;
            return;
        }
        // Only handled reports stamp lastPSRes, so the five-second window runs from the last
        // accepted one.
        gui.lastPSRes = System.currentTimeMillis();
        int stateCode;
        // Unknown state names give -1, which only updates lastPState.
        switch(state)
        {
        case "ErrorRoku":
            stateCode = 0;
            break;

        case "Paused":
            stateCode = 1;
            break;

        case "Finished":
            stateCode = 2;
            break;

        case "Playing":
            stateCode = 3;
            break;

        case "ErrorUWP":
            stateCode = 4;
            break;

        case "Buffering":
            stateCode = 5;
            break;

        case "EndUWP":
            stateCode = 6;
            break;

        default:
            stateCode = -1;
            break;
        }
        switch(stateCode)
        {
        case 0:
        case 4:
            if(gui.isDebug)
                Log.i(CastieGUI.TAG, "ErrRoku: " + gui.isPlaying + ":" + gui.isPaused + ":" + gui.setBuff + ":" + gui.curTime);
            // Both error states share this path: with nothing playing or paused, or curTime not
            // above 0, a half-second error check is queued only after buffering with curTime under
            // 5 or a previous Finished; otherwise playback ends.
            if(!gui.isPlaying && !gui.isPaused || gui.curTime <= 0L)
            {
                if(gui.setBuff && gui.curTime < 5L || gui.lastPState.equals("Finished"))
                    gui.runOnUiThread(new ErrorCheckRunnable(this));
                break;
            }
            gui.handleFinished();
            break;

        case 1:
            // A pause clears isFFRW, setBuff and isPlaying; the controls, media info timer and
            // notification refresh only while the playback layout is hidden and isPBEnding is
            // false.
            CastieGUI.isFFRW = false;
            gui.noCount = true;
            gui.isPlaying = false;
            gui.isPaused = true;
            gui.setBuff = false;
            gui.togglePlayback(false);
            if(gui.playbackLayout.getVisibility() == View.GONE && !gui.isPBEnding)
            {
                gui.play.setBackgroundResource(R.drawable.ic_action_play);
                gui.showPlaybackControls(true, "paused");
                gui.runMediaInfoTimer();
                gui.curAWUrl = CastieGUI.curImageUrl;
                gui.sendNewNotification();
            }
            break;

        case 2:
            if(!gui.isPlaying && !gui.isPaused)
                break;
            // With curTime above 5, ordinary sources end playback unless setBuff was set, in which
            // case it is just cleared; castie.m3u8 sources count as a transition and return.
            if(gui.curTime > 5L)
            {
                if(gui.isDebug)
                    Log.i(CastieGUI.TAG, "PSL End...1: " + CastieGUI.lastPathURI);
                if(!CastieGUI.lastPathURI.contains("castie.m3u8") && !gui.isCastieM3u)
                {
                    if(!gui.setBuff)
                        gui.handleFinished();
                    else
                        gui.setBuff = false;
                    gui.runOnUiThread(new FinishedInfoRunnable(this));
                    break;
                }
                if(gui.isDebug)
                    Log.i(CastieGUI.TAG, "Ignoring finish, transitioning...");
                if(gui.isDebug)
                    Log.i(CastieGUI.TAG, "RMIT: cTime: " + gui.curTime + " cDur: " + gui.curDur + " sb: " + gui.setBuff + " nc: " + gui.noCount + " ro: " + gui.remOld);
                gui.runOnUiThread(new TransitionInfoRunnable(this));
                return;
            }
            // This is reached with curTime at most 5; with setBuff set, a ten-second stalled check
            // is queued when curTime is under 5 or the previous state began with Error.
            if(gui.curTime > 7L && gui.curDur > 7L || gui.setBuff)
            {
                if(gui.setBuff && gui.curTime < 5L || gui.lastPState.startsWith("Error"))
                {
                    if(gui.isDebug)
                        Log.i(CastieGUI.TAG, "PSL End...3");
                    gui.runOnUiThread(new StalledFinishCheckRunnable(this));
                }
                break;
            }
            if(gui.isDebug)
                Log.i(CastieGUI.TAG, "PSL End...2");
            // Otherwise, when curDevice contains CDash, the Finished is accepted and the method
            // returns; other devices queue a ten-second recheck.
            if(gui.curDevice.contains(CastieGUI.CDash))
            {
                if(gui.isDebug)
                    Log.i(CastieGUI.TAG, "RMIT: cTime: " + gui.curTime + " cDur: " + gui.curDur + " sb: " + gui.setBuff + " nc: " + gui.noCount + " ro: " + gui.remOld);
                Log.i(CastieGUI.TAG, "Allowing Finished right after Playing...");
                return;
            }
            gui.runOnUiThread(new EarlyFinishCheckRunnable(this));
            break;

        case 3:
            gui.setupNewPlaying(0);
            // With curDur under 5, tryPos is cleared and posRunnable runs after 2 s.
            if(gui.curDur < 5L)
            {
                gui.tryPos = false;
                gui.posHandler.postDelayed(gui.posRunnable, 2000L);
            }
            break;

        case 5:
            gui.setBuff = true;
            // While playing with tryPos false, posRunnable and sbRunnable both run after 3 s.
            if(gui.isPlaying && !gui.tryPos)
            {
                gui.posHandler.postDelayed(gui.posRunnable, 3000L);
                gui.posHandler.postDelayed(gui.sbRunnable, 3000L);
            }
            break;

        case 6:
            if(gui.isDebug)
                Log.i(CastieGUI.TAG, "EndUWP: " + gui.isPlaying + ":" + gui.isPaused + ":" + gui.setBuff + ":" + gui.curTime);
            // EndUWP always ends playback and queues an info refresh 3.5 s later.
            gui.handleFinished();
            gui.runOnUiThread(new EndUwpInfoRunnable(this));
            break;

        default:
            break;
        }
        if(!gui.lastPState.equals(state))
            gui.lastPState = state;
    }

    PlayStateHandler(CastieGUI gui) {
        this.gui = gui;
    }
}
