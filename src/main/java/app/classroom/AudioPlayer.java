/*
 * Plays a list of lesson audio assets one after another and can record the microphone while they
 * play, for either an album screen or a conversation screen. playAt or startRecording sets a
 * range: currentIndex is the item now loaded and totalCount is the exclusive end. A negative start
 * covers the whole list, and any other start covers one item. loadAudio prepares a clip and the
 * prepared listener starts it. The completion listener then loads the next item, or, while
 * recording, hands over to PauseTimer, which advances the range and finally replays the recording.
 * mode decides which activity's buttons are switched.
 */
package app.classroom;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import org.zalmezo.viewpoint1demo.AlbumActivity;
import org.zalmezo.viewpoint1demo.ConvActivity;
import org.zalmezo.viewpoint1demo.R;

public class AudioPlayer {
     /**
      * Asset names under the Classroom folder; an empty name marks an item with no audio, which
      * playAt and startRecording refuse to play.
      */
     public List<String> audioFiles = null;
     /**
      * currentIndex is the loaded item and totalCount the exclusive end of the range, e.g.
      * playAt(3) gives 3 and 4, while playAt(-1) gives 0 and the list size.
      */
     public int currentIndex = 0, totalCount = 0;
     /**
      * recording is true from a successful startRecording until stopRecording; while recording,
      * listenMode true mutes the clip so the user speaks over it, and false keeps it audible.
      */
     public boolean recording = false, listenMode = false;
     /**
      * Path of the last recording, replayed by loadAudio(-1); an empty value means there is
      * nothing to replay.
      */
     public String recordedPath = "";
     public File recordDir = null;
     public MediaPlayer player = null;
     public MediaRecorder recorder = null;
     public Context context; public AudioMode mode; public ConvActivity conversation = null;
     /**
      * Silence inserted between items while recording, recomputed from each clip's length when it
      * is prepared.
      */
     public AlbumActivity album = null; public int pauseMillis = 1500;
     public enum AudioMode { WORDCHECK, DICTIONARY, CONVERSATION }
     public AudioPlayer(AlbumActivity albumView, List<String> audioFileNames) {
          mode = AudioMode.WORDCHECK; album = albumView;
          context = albumView; setup(audioFileNames);
     }
     public AudioPlayer(ConvActivity convView, List<String> audioFileNames) {
          mode = AudioMode.CONVERSATION; conversation = convView;
          context = convView; setup(audioFileNames);
     }
     /**
      * Both constructors call this only after context is set, because the record directory name is
      * read from the app_name resource.
      */
     public final void setup(List<String> audioFileNames){
          File recordDirectory = null;
          try {
               // The directory is the external storage root, a fixed folder, the app name with its
               // prefix stripped, then Record; any failure leaves recordDir null, which later
               // makes startRecording fail.
               recordDirectory = new File(Environment.getExternalStorageDirectory()
                       + File.separator + "Lumora"
                       + File.separator + context.getResources().getString(R.string.app_name).replace("Lumora ","")
                       + File.separator + "Record");
               if ( !recordDirectory.exists()) recordDirectory.mkdirs();
          } catch (Exception ignored) {recordDirectory = null;}
          recordDir = recordDirectory; audioFiles = audioFileNames;
          // loadAudio only prepares the player, so this callback is what starts each clip,
          // including the replay of a recording.
          player = new MediaPlayer(); player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
               @Override
               public void onPrepared(MediaPlayer mediaPlayer) {
                         // The pause is a fifth of the clip but at least 1500 ms: a 10000 ms clip
                         // gives 2000, and a 5000 ms clip gives 1000, which is raised to 1500.
                         pauseMillis = Math.max(1500, player.getDuration()/5);
                         player.start(); //Start on loading
               }
           }); player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mediaPlayer) {
                    if( recording ) {
                            // While recording, the next item loads only after the pause, which
                            // gives the user time to speak; the interval equals the total, so the
                            // timer finishes after a single wait.
                            new PauseTimer(AudioPlayer.this,pauseMillis,pauseMillis).start();
                    } else {
                            int nextIndex = currentIndex + 1;
                            if (nextIndex < totalCount) { //has more elements
                                      currentIndex = nextIndex;
                                      loadAudio(nextIndex);
                            } else { //All elements played - finish playback
                                      stopPlayback();
                            }
                    }
             }
          });
     }
     /**
      * A negative startIndex plays the whole list from 0, and a valid index plays only that item.
      * The range is set before the empty-name check, so an empty item still changes currentIndex
      * and totalCount.
      */
     public void playAt(int startIndex){
          if( startIndex >= audioFiles.size()) return; //wrong index
          if (startIndex < 0) { currentIndex = 0; totalCount = audioFiles.size();
          } else { currentIndex = startIndex; totalCount = startIndex + 1; }
          if( audioFiles.get(currentIndex).equals("") ) return; //empty
          // Clearing recordedPath means a later loadAudio(-1) has nothing to replay.
          listenMode = false; recordedPath = ""; loadAudio(currentIndex);
          if(mode == AudioMode.CONVERSATION) {
               conversation.playButton.setVisibility(View.GONE);
               conversation.stopButton.setVisibility(View.VISIBLE);
          } else if (mode == AudioMode.WORDCHECK) {
               album.playButton.setVisibility(View.GONE);
               album.stopButton.setVisibility(View.VISIBLE);
          }
     }
     /**
      * Starts the microphone recorder and plays the range alongside it. Returns false when the
      * index is out of range, when the item is empty, or when the recorder cannot be set up; the
      * last two show a toast. For a single item, listenNext is forced true, so that clip plays
      * muted while the user speaks it.
      */
     public boolean startRecording(int startIndex, boolean listenNext){
          if( startIndex >= audioFiles.size()) return false; //wrong index
          String errorMessage = "";
          if (startIndex < 0) { currentIndex = 0; totalCount = audioFiles.size();
          } else { currentIndex = startIndex; totalCount = startIndex + 1; listenNext = true; }
          if( audioFiles.get(currentIndex).equals("") ) {
               Toast.makeText(context,"فایل صوتی جهت ضبط موجود نیست.",Toast.LENGTH_LONG).show(); return false; }
          boolean done = false; try {
               //Ensure Recorder stopped
               try { if (recorder != null) recorder.stop(); } catch (Exception ignore) {}
               try { if (recorder != null) recorder.release(); } catch (Exception ignore) {}
               recorder = new MediaRecorder();
               recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
               recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
               recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
               // A null recordDir throws here and ends in the error toast with a false result.
               recordedPath = recordDir.getAbsolutePath() + "/";
               // Whole-list takes end in "_Full_Rec.mp3" and single clips end in "_Rec.mp3". The
               // name is lowercased before the replace, so ".MP3" also matches.
               if( currentIndex == 0 && totalCount == audioFiles.size()){
                    recordedPath += audioFiles.get(currentIndex).toLowerCase().replace(".mp3","_Full_Rec.mp3");
               } else {
                    recordedPath += audioFiles.get(currentIndex).toLowerCase().replace(".mp3","_Rec.mp3");
               }
               recorder.setOutputFile(recordedPath);
               recorder.prepare(); //prepare to start recording
               recorder.start(); //start recording
               // If any step above throws, done stays false and the method returns after the
               // toast, before touching listenMode or the player.
               recording = true; done = true;
          }catch (Exception e) {
               errorMessage = e.getMessage(); done = false; }
          if(!done) { Toast.makeText(context,new StringBuilder("خطا در ضبط فایل صوتی\n").append(errorMessage).toString() ,Toast.LENGTH_LONG).show();
               return false; }
          // listenMode must be set before loadAudio, which reads it to choose muted or audible
          // playback.
          listenMode = listenNext; //listen mode or speak mode
          loadAudio(currentIndex); //will start and check listenMode
          if( mode == AudioMode.CONVERSATION ) {
               conversation.recordButton.setImageResource(R.drawable.baseline_mic_black_48);
               conversation.playButton.setVisibility(View.GONE);
               conversation.stopButton.setVisibility(View.VISIBLE);
          } else if (mode == AudioMode.WORDCHECK){
               album.recordButton.setImageResource(R.drawable.baseline_mic_black_48);
               album.playButton.setVisibility(View.GONE);
               album.stopButton.setVisibility(View.VISIBLE);
          }
          return true;
     }

     /**
      * Exceptions from stop or reset are ignored, so stopping an idle player still restores the
      * buttons.
      */
     public final void stopPlayback(){
          try {
               player.stop(); player.reset();
          } catch (Exception ignore) {}
          if( mode == AudioMode.CONVERSATION ) {
               conversation.playButton.setVisibility(View.VISIBLE);
               conversation.stopButton.setVisibility(View.GONE);
               conversation.linesListView.clearChoices();
          } else if (mode == AudioMode.WORDCHECK){
               album.playButton.setVisibility(View.VISIBLE);
               album.stopButton.setVisibility(View.GONE);
          }
     }

     /**
      * Moves currentIndex beyond totalCount so that a PauseTimer already running takes its
      * last-item branch, which replays the recording instead of loading another clip; then it
      * stops both recorder and player.
      */
     public void skipToNext() {
          currentIndex = totalCount + 1;
          stopRecording(); stopPlayback();
     }

     /**
      * Works with no active recorder, in which case only the flag and the buttons change; recorder
      * is nulled so the next startRecording builds a fresh one.
      */
     public final void stopRecording(){
          if (recorder != null) {
               try { recorder.stop(); } catch (Exception ignore) {}
               try { recorder.release(); } catch (Exception ignore) {}
               recorder = null;
          } recording = false;
          if( mode == AudioMode.CONVERSATION ) {
               conversation.recordButton.setImageResource(R.drawable.baseline_mic_white_48);
               conversation.stopButton.setVisibility(View.GONE);
               conversation.playButton.setVisibility(View.VISIBLE);
          } else if (mode == AudioMode.WORDCHECK){
               album.recordButton.setImageResource(R.drawable.baseline_mic_white_48);
               album.stopButton.setVisibility(View.GONE);
               album.playButton.setVisibility(View.VISIBLE);
          }
     }
     /**
      * Loads an asset, or the last recording when audioIndex is negative, into the player and
      * prepares it, and the prepared listener starts playback. The asset comes from currentIndex,
      * not audioIndex, so callers set currentIndex first, as playAt, startRecording, the
      * completion listener and PauseTimer do. audioIndex only chooses between recording and asset,
      * and picks the list row to highlight.
      */
     public final void loadAudio(final int audioIndex){
          try {
               // stop and reset return the player to idle, which setDataSource requires; a failure
               // here skips loading and shows the error toast.
               player.stop(); player.reset();
               if( audioIndex < 0 ){
                    // With no recordedPath the player is left reset and nothing plays.
                    if (!recordedPath.equals("")) {
                         player.setDataSource(recordedPath); //play Rec
                         player.setVolume(1f, 1f); //listen mode - audible
                         player.prepare();
                    }
               } else { //audioIndex >= 0
                    // openFd works only for assets stored uncompressed; a compressed or missing
                    // asset throws and ends in the error toast.
                    AssetFileDescriptor afd = context.getAssets().openFd("Classroom/" + audioFiles.get(currentIndex));
                    long startOffset = afd.getStartOffset(); long length = afd.getLength();
                    player.setDataSource(afd.getFileDescriptor(), startOffset, length);
                    afd.close(); // Important to close the AssetFileDescriptor after use
                    // While recording, listenMode decides whether the clip is heard or muted, and
                    // the recorder captures the microphone in both cases.
                    if (recording) {
                         if (!listenMode) {
                              Toast.makeText(context, "Listen Now...", Toast.LENGTH_SHORT).show();
                              player.setVolume(1f, 1f); //listen mode - audible
                         } else {
                              Toast.makeText(context, "Speak Now...", Toast.LENGTH_SHORT).show();
                              player.setVolume(0f, 0f); //speak mode - mute
                         }
                    }else{
                         player.setVolume(1f,1f); //just regular play audible
                    }
                    player.prepare(); //prepare to play
               } if(mode == AudioMode.CONVERSATION) {
                    // Only asset items have a row, so replaying a recording leaves the list
                    // selection unchanged.
                    if (audioIndex >= 0) {
                         conversation.linesListView.setItemChecked(audioIndex, true);
                         conversation.linesListView.setSelection(audioIndex);
                    }
               }
          } catch (Exception e){
               Toast.makeText(context,new StringBuilder("خطا در پخش فایل صوتی\n").append(e.getMessage()).toString() ,Toast.LENGTH_LONG).show();
          }
     }
}
