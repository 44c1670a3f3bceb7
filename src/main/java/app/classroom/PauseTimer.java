/*
 * Countdown started by AudioPlayer's completion listener during recording, leaving a pause before
 * the next clip. When it finishes with items left, it moves to the next one and flips listenMode,
 * so consecutive clips alternate between audible and muted. After the last item it stops the
 * recorder and replays the recording.
 */
package app.classroom;

import android.os.CountDownTimer;
import android.view.View;

public  class PauseTimer extends CountDownTimer {
    public final AudioPlayer owner;
        public PauseTimer(AudioPlayer owner, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.owner = owner;
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // Do nothing
        }
        @Override
        public void onFinish() {
            final int nextIndex = owner.currentIndex+1;
            if( nextIndex < owner.totalCount){
                owner.listenMode = !owner.listenMode;
                owner.currentIndex = nextIndex;
                owner.loadAudio(nextIndex);
            } else { //All elements finished
                owner.stopRecording();
                owner.loadAudio(-1);//replay
                // stopRecording shows the play button, so this switches back to the stop button
                // while the recording replays.
                if(owner.mode == AudioPlayer.AudioMode.CONVERSATION) {
                    owner.conversation.playButton.setVisibility(View.GONE);
                    owner.conversation.stopButton.setVisibility(View.VISIBLE);
                } else if (owner.mode == AudioPlayer.AudioMode.WORDCHECK) {
                    owner.album.playButton.setVisibility(View.GONE);
                    owner.album.stopButton.setVisibility(View.VISIBLE);
                }
            }
        }
}
