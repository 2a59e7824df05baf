/*
 * Runs the audio workflow. A recording screen and a waveform editing screen share one container
 * and are swapped by hiding one fragment and showing the other, and the chosen screen is saved in
 * settings so handleIntent can restore it. Track lists arrive from the view model's LiveData into
 * trackList, which is pushed into the current scene, the ProjectPlayItem and the shared player,
 * and is turned into a maximum length for the waveform position listener. The player reports
 * positions and play state through a callback that forwards to whichever screen was shown last.
 * Back presses, touch dispatch and the track type dialog also depend on which screen is visible
 * and on tutorial progress.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.audio.cloud.GoogleAuthManager;
import jp.co.draratro.mc.musicpro.base.BaseViewModelActivity;
import jp.co.draratro.mc.musicpro.base.ViewModelFactory;
import jp.co.draratro.mc.musicpro.command.Command;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.controller.play.PlaybackDevice;
import jp.co.draratro.mc.musicpro.controller.play.audiotrack.AudioTrackPlayer2;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ContentPreferences;
import jp.co.draratro.mc.musicpro.data.VocalParams;
import jp.co.draratro.mc.musicpro.data.play.ProjectPlayItem;
import jp.co.draratro.mc.musicpro.databinding.ActivityAudioBinding;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.service.HighQualityService;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.tutorial.TutorialManager;
import jp.co.draratro.mc.musicpro.tutorial.TutorialHelper;
import jp.co.draratro.mc.musicpro.tutorial.TutorialDialogFragment;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.dialog.TrackLimitDialog;
import jp.co.draratro.mc.musicpro.ui.dialog.TrackTypeDialog;
import jp.co.draratro.mc.musicpro.ui.viewmodel.TrackListViewModel2;
import jp.co.draratro.mc.musicpro.ui.waveform.controller.BaseWaveformController;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.DialogTextUtil;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;

/**
 * 音声処理のメインホストアクティビティ
 *
 * <p>録音画面（{@link RecordingFragment}）と波形編集画面（{@link AudioEditFragment}）を
 * FragmentTransaction で切り替えて表示する。</p>
 *
 * <p>自身は {@link PlaybackDevice.PlaybackListener} を直接実装せず、
 * 表示中の画面に再生状態を転送する {@link PlaybackDevice.PlaybackListener} を
 * {@link AudioTrackPlayer2} へ登録する。</p>
 */
public class AudioActivity
        extends BaseViewModelActivity<ActivityAudioBinding, TrackListViewModel2>
        implements PlaybackControls.PlayerControls {

    /** 保存キー: 現在表示中の画面 */
    private static final String KEY_CURRENT_SCREEN = "current_screen";
    /** 録音画面 */
    private static final int SCREEN_RECORD = 1;
    /** 波形編集画面 */
    private static final int SCREEN_EDIT = 2;

    /** 音声再生コントローラ */
    private AudioTrackPlayer2 audioPlayer = AudioTrackPlayer2.getInstance();

    /** 現在の再生状態（プロジェクト ＋ 現在スクリーン） */
    private ProjectPlayItem playItem = new ProjectPlayItem(audioPlayer.getChunkCache());

    /** トラック一覧（ViewModel の tracks と同期） */
    private List<Project> trackList;

    /** 録音/編集画面のどちらを表示するか */
    private boolean showRecording = true;
    /** トラック種別（録音対象）選択ダイアログの参照 */
    private TrackTypeDialog trackTypeDialog;

    /** トラック種別選択時のコールバック */
    private TrackTypeDialog.TrackTypeListener trackTypeListener;

    /** 録音画面の表示開始時刻（滞在時間計測用） */
    private long recPageStart = 0;
    /** 編集画面の表示開始時刻（滞在時間計測用） */
    private long editPageStart = 0;

    /** 再生位置・再生状態を転送する表示中の画面 */
    private PlaybackControls.PlaybackListener playbackListener;

    /** 最大長の変更を通知するリスナー */
    private BaseWaveformController.PositionListener positionListener;

    /** 直前に通知した最大長。差分が無いときは通知を間引く */
    private int lastMaxLength;

    /** 録音画面（Fragment） */
    private RecordingFragment recordFragment;

    /** 編集画面（Fragment） */
    private AudioEditFragment editFragment;

    /** Intent から受け取ったダイアログ表示済みフラグ */
    private boolean hasShowAbortDialog = false;

    /**
     * 現在のプロジェクトにトラック一覧を設定し、再生対象に反映する。
     */
    private void syncProjectTracks() {
        // Does nothing when no project is current. Otherwise the list held in trackList becomes
        // the scene's tracks, and setting the play item again makes the player pick up the new
        // track set.
        Scene currentProject = ProjectManager.getInstance().getCurrentProject();
        if (currentProject != null) {
            currentProject.setTracks(trackList);
            playItem.setProject(currentProject);
            audioPlayer.setPlayItem(playItem);
        }
    }

    /**
     * プレイバックリスナーを設定
     */
    private void setupPlaybackListener() {
        ProjectManager.getInstance().getProjectId();
        // The player calls this listener. Positions are moved onto the UI thread before they reach
        // the screen, while play-state changes are forwarded on the calling thread. Both go to
        // playbackListener, which is whichever fragment showRecordPage or showEditPage assigned
        // last.
        PlaybackDevice.PlaybackListener listener = new PlaybackDevice.PlaybackListener() {

            private void forwardPosition(long time) {
                playbackListener.onPositionChanged(time);
            }

            @Override
            public void onPosition(long time) {
                runOnUiThread(() -> forwardPosition(time));
            }

            @Override
            public void onPlayingChanged(boolean playing) {
                // 再生状態を ViewModel と表示中の画面へ反映
                if (playing){
                    viewModel.setPlaying(true);
                    playbackListener.onPlayingChanged(true);
                } else {
                    viewModel.setPlaying(false);
                    playbackListener.onPlayingChanged(false);
                }
            }
        };
        // Registering replaces any earlier callback on the shared player instance; onDestroy sets
        // it back to null.
        audioPlayer.setCallback(listener);
    }

    /**
     * Disable the UI and reset the playback.
     */
    private void finishPlayback() {
        // Runs through postDelayed from schedulePlaybackEnd once the remaining time has passed.
        resetPlaybackUi();
    }

    private void schedulePlaybackEnd(long playerPosition) {
        // 残り時間が経過してから再生終了の UI 処理を行う
        long remainderTimeMillis = playerPosition - audioPlayer.getCurrentPosition();
        if (remainderTimeMillis > 0) {
         MainHandler.getInstance().postDelayed(this::finishPlayback, remainderTimeMillis);
        } else {
         resetPlaybackUi();
        }
    }

    private void onPlayPosition(long playerPosition) {
        // 録音中は再生終了処理を行わない
        if (recordFragment != null && !recordFragment.isHidden() && recordFragment.isRecording()) {
            return;
        }
        MainHandler.getInstance().post(() -> schedulePlaybackEnd(playerPosition));
    }

    /** プロジェクト変更時に保存し、再生対象に反映する */
    private void onProjectChanged(Scene project) {
        // Unlike syncProjectTracks, this also makes the delivered scene the ProjectManager's
        // current project before handing it to the player. A null emission is ignored.
        if (project != null) {
            project.setTracks(trackList);
            ProjectManager.getInstance().setCurrentProject(project);
            playItem.setProject(project);
            audioPlayer.setPlayItem(playItem);
        }
    }

    private static void returnToProjectManagerIfDenied(Boolean deny) {
        // Observed from projectExists: a false value sends the user to the project manager, and
        // true does nothing.
        if (!deny) {
            ProjectManagerActivity.launch();
        }
    }

    /** トラック一覧の更新を表示中の画面へ反映する */
    private void onTrackListChanged(List<Project> list) {
        // The view model's list is kept by reference, so later syncs, updateMaxLength and
        // hasRecordedTracks all read this same list.
        trackList = list;
        syncProjectTracks();
        // Project list changes recompute with sync true, while single-track and command changes use
        // false.
        updateMaxLength(true);
        // The recording screen clears its track views before taking the new list, while the
        // editing screen only receives the list. A hidden screen is left untouched.
        if (recordFragment != null && !recordFragment.isHidden()) {
            recordFragment.resetTrackViews();
            recordFragment.setTracks(trackList);
        }
        if (editFragment != null && !editFragment.isHidden()) {
            editFragment.setTrackData(trackList);
        }
    }

    private void onTrackChanged(Project track) {
        LogUtils.debugWithTag("PlayerSet", "trackList:" + trackList.size());
        // Only orchestra tracks trigger a length recompute here, and they use sync false.
        if (track.isOrchestra()) {
            updateMaxLength(false);
        }
        if (trackList != null) {
            syncProjectTracks();
        }
        // isVisible is used here rather than !isHidden, so a fragment whose view is not attached
        // or not visible is skipped as well.
        if (recordFragment != null && recordFragment.isVisible()) {
            recordFragment.addTrack(track);
        }
        if (editFragment != null && editFragment.isVisible()) {
            editFragment.toggleTrack(track);
        }
    }

    /**
     * コマンドの実行・取り消し・やり直し時に最大長を再計算する。
     */
    private static class CommandObserver implements CommandManager.CommandListener {
        // Activity のリークを避けるため WeakReference で保持
        private final WeakReference<AudioActivity> activityRef;

        public CommandObserver(AudioActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        private void refreshWaveform() {
            // A cleared reference drops the refresh, so a command that fires after the activity is
            // gone has no effect.
            AudioActivity activity = activityRef.get();
            if (activity == null) return;
            activity.updateMaxLength(false);
        }

        @Override
        public void onExecuted(Command command) { refreshWaveform(); }

        @Override
        public void onUndone(Command command) { refreshWaveform(); }

        @Override
        public void onRedone(Command command) { refreshWaveform(); }
    }

    private static void logTutorialClosed() {
        // Elapsed milliseconds since the stored tutorial start, narrowed to int; for example, a
        // start 90,000 ms ago logs 90000. Runs on TaskExecutor through scheduleTutorialLog.
        int msTimeSpent = (int)(System.currentTimeMillis() - SettingsPreferences.getInstance(AppUtils.getAppContext()).getTutorialStartTime());
        int lastStep = SettingsPreferences.getInstance(AppUtils.getAppContext()).getTutorialCloseStep();
        AnalyticsEvents.logTutorialProjectClosed(AppUtils.getAppContext(), msTimeSpent, lastStep);
    }

    private static void logSettingsSnapshot() {
        // Reads seven flags from settings: mute changed and volume changed for the vocal, guitar
        // and original tracks, plus whether playback used headphones. They are sent as one event
        // on TaskExecutor through scheduleSettingsLog.
        boolean v = SettingsPreferences.getInstance(AppUtils.getAppContext()).isVocalTrackMuteChanged();
        boolean g = SettingsPreferences.getInstance(AppUtils.getAppContext()).isGuitarTrackMuteChanged();
        boolean o = SettingsPreferences.getInstance(AppUtils.getAppContext()).isOriginalTrackMuteChanged();
        boolean vs = SettingsPreferences.getInstance(AppUtils.getAppContext()).isVocalTrackVolumeChanged();
        boolean gs = SettingsPreferences.getInstance(AppUtils.getAppContext()).isGuitarTrackVolumeChanged();
        boolean os = SettingsPreferences.getInstance(AppUtils.getAppContext()).isOriginalTrackVolumeChanged();
        boolean hp = SettingsPreferences.getInstance(AppUtils.getAppContext()).isPlayedWithHeadphones();
        AnalyticsEvents.logTutorialProjectPlayedAndClosed(AppUtils.getAppContext(), v, g, o, vs, gs, os, hp);
    }

    /**
     * ダイアログの OK 押下時。チェックされていれば次回以降表示しない。
     */
    private boolean onAbortConfirmed(DialogNormal dialog, View v) {
        // The do-not-show-again choice is stored only when the box is checked. In either case the
        // flow continues to the track type dialog.
        if (dialog.isChecked()) {
            ProjectManager.getInstance().setAbortDialogShown(true);
        }
        showTrackTypeDialog();
        return false;
    }

    /**
     * 画面滞在時間の計測値を記録する
     */
    private void logScreenChange(Fragment fragment) {
        // Any fragment other than the recording one, including null, counts as leaving the editing
        // screen and is timed from editPageStart. showRecordPage and showEditPage set the two
        // start times.
        if (recordFragment == fragment) {
            AnalyticsEvents.logScreenChanged("audio_rec_page", "audio_edit_page", System.currentTimeMillis() - recPageStart);
        } else {
            AnalyticsEvents.logScreenChanged("audio_edit_page", "audio_rec_page", System.currentTimeMillis() - editPageStart);
        }
    }

    private void resetPlaybackUi() {
        // The recording screen is told that playback completed, while the editing screen gets a
        // player pause. The track limit dialog flag is cleared in both cases.
        if (recordFragment != null && !recordFragment.isHidden()) {
            recordFragment.onCompletion();
        }
        if (editFragment != null && !editFragment.isHidden()) {
            pause();
        }
        TrackLimitDialog.setShowing(false);
    }

    public void checkAbortDialog() {
        // If the notice was already accepted or dialogs are suppressed, the track type dialog
        // opens directly. Otherwise the notice comes first, and its OK button leads there through
        // onAbortConfirmed.
        if (ProjectManager.getInstance().isAbortDialogShown() || MusicProApp.isDialogSuppressed()) {
            showTrackTypeDialog();
        } else {
            new DialogNormal<>()
                    .setMessage(DialogTextUtil.getNoticeMessage(this))
                    .setDefaultCheckText()
                    .setOkButton(this::onAbortConfirmed)
                    .show();
        }
    }

    public void showRecordPage() {
        // The choice is saved so handleIntent can reopen the same screen next time.
        showRecording = true;
        SettingsPreferences.getInstance(this).setShowRecording(showRecording);
        recPageStart = System.currentTimeMillis();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Both screens live in R.id.layout_lv4. The other screen is hidden, not removed, so its
        // state survives the switch.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (editFragment != null && !editFragment.isHidden())
            ft.hide(editFragment);
        // Created only once and added with its class name as tag, which handleIntent uses to find
        // it again after recreation.
        if (recordFragment == null) {
            recordFragment = RecordingFragment.newInstance();
            recordFragment.setPlayerControls(this);
            ft.add(R.id.layout_lv4, recordFragment, RecordingFragment.class.getName());
        }
        // From here on, the player callback forwards to the recording screen, and the play item is
        // marked as started from the player interface.
        playbackListener = recordFragment;
        playItem.setFromInterface(ProjectPlayItem.PLAY_FROM_PLAYER);
        ft.show(recordFragment);
        ft.commit();
    }

    @Override
    public int getVariableId() {
        return 1;
    }

    /**
     * 全トラックの終端の最大値を求め、変化があればリスナーへ通知する
     */
    public void updateMaxLength(boolean sync) {
        // A track's length is its start time plus its offset; with tracks (100, 50) and (0, 200),
        // the maximum is 200. The listener is told only when the maximum changes or is 0, so an
        // empty list notifies every time. lastMaxLength is stored afterwards. Requires trackList
        // to be set; setupObservers gives it an empty list first.
        int maxLength = 0;
        for (int i = 0; i < trackList.size(); i++) {
            Project track = trackList.get(i);
            int trackLength = track.getStartTime() + track.getOffset();
            if (maxLength < trackLength) {
                maxLength = trackLength;
            }
        }
        if (positionListener != null && (lastMaxLength != maxLength || maxLength == 0)) {
            positionListener.onPositionChanged(maxLength, sync);
        }
        lastMaxLength = maxLength;
    }

    public void updateTrack(Project track) {
        viewModel.updateTrack(track);
    }

    /**
     * チュートリアル用のトラックを追加する
     */
    public void addTutorialTrack(int templateId) {
        // Template ids 1, 2 and 3 map to vocal plus guitar, vocal, and guitar tracks, and the id
        // itself is passed on to the view model. Any other id only logs a warning and adds
        // nothing.
        switch(templateId){
            case 1: {viewModel.addTrack(TrackType2.TRACK_TYPE_VOCAL_GUITAR, templateId); break;}
            case 2: {viewModel.addTrack(TrackType2.TRACK_TYPE_VOCAL,templateId); break;}
            case 3: {viewModel.addTrack(TrackType2.TRACK_TYPE_GUITAR,templateId); break;}
            default: LogUtils.warn("addTutorialTrack unknown tutorialTrackType");
        }
    }

    public void refreshTrack(Project track, int layerId){
        // Does nothing when there is no recording screen.
        if(recordFragment != null) {
            recordFragment.addTutorialWave(track, layerId, false);
        }
    }

    public void launchProjectManager(){
        // Opens the project manager and finishes this activity, so going back does not return
        // here.
        startActivity(new Intent(this, ProjectManagerActivity.class));
        finish();
    }

    public boolean hasRecordedTracks() {
        // Returns true as soon as any track has a non-zero offset. A null list, an empty list or
        // all-zero offsets give false.
        if (trackList != null && trackList.size() != 0) {
            for (Project t : trackList) {
                if (t.getOffset() != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public void dismissTutorial(){
        // Does nothing when there is no recording screen or it has no tutorial dialog.
        if (recordFragment != null) {
            if (recordFragment.getTutorialDialog() != null) {
                recordFragment.getTutorialDialog().dismiss();
            }
        }
    }

    /** The recording screen that the edit screen returns to. */
    public void setEditingFragment(RecordingFragment fragment) {
        recordFragment = fragment;
    }

    /** Where playback positions and states go: the screen now shown. */
    public void setPlaybackListener(PlaybackControls.PlaybackListener listener) {
        playbackListener = listener;
    }

    public void dismissPopups() {
        dismissTrackTypeDialog();
    }

    public void saveProject() {
        viewModel.openProjectAsync(ProjectManager.getInstance().getProjectId());
    }

    public void refreshList() {
        viewModel.loadTracksAsync(false);
    }

    public List<Project> getTrackList() {
        return trackList;
    }

    @Override
    public boolean isPlaying() {
        return audioPlayer.isPlaying();
    }

    /** Whether the play buttons may start playback: the player is not playing already. */
    public boolean canPlay() {
        return !audioPlayer.isPlaying();
    }

    public int getMaxLength(){
        return lastMaxLength;
    }

    @Override
    public void setupObservers() {
        super.setupObservers();
        ProjectManager projectManager = ProjectManager.getInstance();
        long currentProjectId = projectManager.getProjectId();
        // プロジェクト未選択なら新規作成する
        if (currentProjectId == -1) {
            long projectId = projectManager.createProject(projectManager.getProjectName(), 0);
            projectManager.setProjectId(projectId);
            viewModel.openProjectAsync(projectId);
        }
        // trackList starts as an empty list so that updateMaxLength and showTrackTypeDialog have a
        // list before the first LiveData emission replaces it.
        trackList = new ArrayList<>();
        // Only a tutorial project at step 0 loads with true; every other case loads with false.
        if (projectManager.isTutorialProject(projectManager.getProjectId())) {
            if (TutorialHelper.getCurrentStep() == 0) {
                LogUtils.info("clear history tutorial data only at the idle step");
                viewModel.loadTracksAsync(true);
            } else {
                viewModel.loadTracksAsync(false);
            }
        } else {
            viewModel.loadTracksAsync(false);
        }

        // The dialog callback and the command observer both hold this activity only through weak
        // references.
        trackTypeListener = new TrackTypeCallback(this);

        // The observer is tied to this lifecycle, and every executed, undone or redone command
        // recomputes the maximum length without sync.
        CommandManager.addListener(getLifecycle(), new CommandObserver(this));
        CommandManager.setModel(viewModel.getTrackModel());

        GoogleAuthManager.getInstance(this);
        // The player's position reports reach onPlayPosition through the play item.
        playItem.setPositionCallback(this::onPlayPosition);
    }

    public String getHeaderText() {
        String fileName = getString(R.string.text_name);
        // The creator string, the file name string and the finish string are joined directly, with
        // no separators added.
        String title = getString(R.string.text_protagonist_creator) + fileName + getString(R.string.guide_finish);
        return title;
    }

    @Override
    public PlaybackDevice getPlaybackController(){
        return audioPlayer;
    }

    public ProjectPlayItem getPlayItem() { return playItem; }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A pending block swallows exactly one event and then clears itself. After that, a shown
        // recording screen may take multi-touch, a shown editing screen may consume the event, and
        // an open menu swallows it. Only when none of these apply does normal dispatch run.
        if (AppUtils.isNextTouchBlocked()) {
            AppUtils.setNextTouchBlocked(false);
            return true;
        }
        if (recordFragment != null && !recordFragment.isHidden()) {
            if (recordFragment.isMultiTouch(event))
                return true;
        }
        if (editFragment != null && !editFragment.isHidden()) {
            if (editFragment.handleTouchEvent(event))
                return true;
        }
        if (MenuViewController.isMenuVisible()) return true;
        return super.dispatchTouchEvent(event);
    }

    public void dismissTrackTypeDialog() {
        // Only a dialog that is currently added is dismissed. State loss is allowed so this can
        // run after instance state was saved.
        if (trackTypeDialog != null && trackTypeDialog.isAdded()) {
            trackTypeDialog.dismissAllowingStateLoss();
        }
    }

    public void hideFragment(Fragment fragment) {
        if (fragment != null) {
            // Pending transactions run at once so the fragment is hidden before the screen change
            // is logged. The log still runs when fragment is null.
            getSupportFragmentManager().beginTransaction()
                    .hide(fragment)
                    .commit();
            getSupportFragmentManager().executePendingTransactions();
        }
        logScreenChange(fragment);
    }

    @Override
    public void setTrackVolume(float volume, int trackId) {
        viewModel.setVolume(volume,trackId);
    }

    @Override
    public void pause() {
        audioPlayer.pause();
    }

    @Override
    public TrackListViewModel2 createViewModel() {
        return ViewModelFactory.getInstance(getApplication()).create(TrackListViewModel2.class);
    }

    @Override
    public void setTrackMuted(boolean isMute, int trackId) {
        LogUtils.debugWithTag("PlayerSet", "mute:" + isMute + " trackId:" + trackId);
        viewModel.setTrackMuted(isMute,trackId);
    }

    @Override
    public void seekTo(int frame) {
        audioPlayer.seekTo(frame);
    }

    @Override
    public void play() {
        // Starts playback by setting play-when-ready on the player rather than by a direct start
        // call.
        audioPlayer.setPlayWhenReady(true);
    }

    @Override
    public void setupViews() {
        // Each LiveData is observed with this activity as lifecycle owner, so the observers stop
        // once it is destroyed.
        viewModel.project.observe(this, this::onProjectChanged);
        viewModel.projectExists.observe(this, AudioActivity::returnToProjectManagerIfDenied);
        viewModel.tracks.observe(this, this::onTrackListChanged);
        viewModel.selectedTrack.observe(this, this::onTrackChanged);
    }

    @Override
    public long getPosition() {
        return audioPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        // Relies on ProjectManager holding a current project.
        return ProjectManager.getInstance().getCurrentProject().getDuration();
    }

    @Override
    public void onBackPressed() {
        // The tutorial step is stored before anything else, even when the back press is then
        // ignored.
        SettingsPreferences.getInstance(AppUtils.getAppContext()).setTutorialCloseStep(TutorialHelper.getCurrentStep());
        // findFragmentById returns the most recently added fragment in the container, which may be
        // hidden. For that reason the editing branch checks isHidden before deciding to leave.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.layout_lv4);
        if (currentFragment instanceof QuestionnaireFragment) {
            ((QuestionnaireFragment) currentFragment).closeFragment();
        } else if (currentFragment instanceof UsageTipsFragment) {
            ((UsageTipsFragment) currentFragment).dismiss();
        } else if (currentFragment instanceof UsageTipsFragment2) {
            ((UsageTipsFragment2) currentFragment).closePage();
        } else {
            // 開いているメニューがあれば閉じて終了
            if (MenuViewController.closeMenu(findViewById(R.id.View_LA03_audio_setting_setting), getSupportFragmentManager())) {
                // Closing either menu uses up the back press by itself.
                return;
            }
            if (MenuViewController.closeMenu(findViewById(R.id.ly_upload_common), getSupportFragmentManager())) {
                return;
            }

            if (currentFragment instanceof RecordingFragment) {
                ProjectManager projectManager = ProjectManager.getInstance();
                RecordingFragment recordFragment = (RecordingFragment) currentFragment;
                boolean isTutorialProject = projectManager.isTutorialProject(projectManager.getProjectId());
                // In a tutorial project whose completion flag is still empty, back is ignored on
                // the recording screen.
                String tutorial_id = PreferenceStore.getString("IsTutorialComplete", "");
                if(isTutorialProject && tutorial_id.equals("")){
                    return;
                }
                // The order matters: an open volume panel is closed first, then back is ignored
                // during recording or count-in. Otherwise the tutorial step is reset and the
                // activity leaves.
                if (recordFragment.closeVolumePanelIfOpen()) return;
                if (recordFragment.isRecording() || recordFragment.isCountingIn()) {
                    return;
                }
                TutorialHelper.resetTutorialStep();
            }
            if (currentFragment instanceof AudioEditFragment) {
                ProjectManager projectManager = ProjectManager.getInstance();
                AudioEditFragment editFragment = (AudioEditFragment) currentFragment;
                boolean isTutorialProject = projectManager.isTutorialProject(projectManager.getProjectId());
                String tutorial_id = PreferenceStore.getString("IsTutorialComplete", "");
                if(isTutorialProject && tutorial_id.equals("")){
                    return;
                }
                // Each editing state is undone one back press at a time, in this order: export,
                // the fragment's own handler, selection, move, drag, and finally the panel.
                if (editFragment.isExportRunning()) return;
                if (editFragment.handleBackPressed()) return;
                if (editFragment.isSelectionMode()) {
                    editFragment.clearSelection();
                    editFragment.exitSelectionMode();
                    return;
                }
                if (editFragment.isMoveMode()) {
                    editFragment.exitMoveMode();
                    return;
                }
                if (editFragment.isDragging()) return;
                if (editFragment.isPanelOpen()) {
                    editFragment.closePanel();
                    return;
                }

                // A shown editing screen goes back to the recording screen instead of leaving.
                if (!(currentFragment.isHidden())) {
                    showRecordPage();
                    return;
                }
                TutorialHelper.resetTutorialStep();
            }

            // On leaving, both logs run in the background, the project list is set to the audio
            // type, and the project manager opens while this activity finishes.
            scheduleSettingsLog();
            scheduleTutorialLog();
            ContentPreferences.getInstance(AppUtils.getAppContext()).setCurrentProjectListType(ProjectManagerFragment.TYPE_AUDIO);
            launchProjectManager();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player instance is shared beyond this activity, so its callback is cleared to stop
        // it reaching destroyed fragments.
        audioPlayer.setCallback(null);
        viewModel = null;
        if (trackTypeDialog != null) {
            trackTypeDialog = null;
        }

        GoogleAuthManager.markTerminating();
        GoogleAuthManager.getInstance(this).release();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Recording hidden or absent saves the edit screen, and editing hidden or absent saves the
        // record screen. When both are hidden or absent, the second put wins and saves the record
        // screen.
        if (recordFragment == null || recordFragment.isHidden()) {
            outState.putInt(KEY_CURRENT_SCREEN, SCREEN_EDIT);
        }
        if (editFragment == null || editFragment.isHidden()) {
            outState.putInt(KEY_CURRENT_SCREEN, SCREEN_RECORD);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Permissions are requested again on every start.
        requestRequiredPermissions(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissed with state loss allowed because onStop can follow the saving of instance
        // state.
        if (trackTypeDialog != null && trackTypeDialog.getShowsDialog()) {
            trackTypeDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public void setStudioSimulatorId(int studioSimulatorId, int trackId) {
         viewModel.setStudioSimulatorId(studioSimulatorId, trackId);
    }
    @Override
    public int getLayoutResId() {
        return R.layout.activity_audio;
    }

    @Override
    public void prepare() {
        audioPlayer.prepare(false);
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        super.initContent(savedInstanceState);
        applyInsets();
        // getInt returns 0 when the key is missing, and 0 counts as the editing screen.
        if (savedInstanceState != null) {
            showRecording = savedInstanceState.getInt(KEY_CURRENT_SCREEN) == SCREEN_RECORD;
        }
    }

    @Override
    public void setupListeners() {
        super.setupListeners();
        // handleIntent runs first so the fragments and playbackListener are in place before the
        // callback that forwards to playbackListener is registered.
        handleIntent(getIntent());
        setupPlaybackListener();
    }

    @Override
    public void stop() {
        audioPlayer.stop();
    }

    /** チュートリアル用プロジェクトであればチュートリアルの記録をバックグラウンドで行う */
    public void scheduleTutorialLog() {
        if (TutorialHelper.isStepAvailable(ProjectManager.getInstance().getProjectId())) {
            TaskExecutor.getInstance().execute(AudioActivity::logTutorialClosed);
        }
    }

    @Override
    public void setVocalParams(VocalParams vocalParams) {
        playItem.setListener(vocalParams);
    }

    /**
     * 設定値の記録をバックグラウンドで行う
     */
    public void scheduleSettingsLog() {
        TaskExecutor.getInstance().execute(AudioActivity::logSettingsSnapshot);
    }

    @Override
    public void clearEffectBuffers() {
        viewModel.clearEffectBuffersIfStopped();
    }

    public void setPositionListener(BaseWaveformController.PositionListener positionListener) {
        this.positionListener = positionListener;
    }

    public void handleIntent(Intent intent) {
        // After recreation the fragment manager restores the fragments, so they are found again by
        // their class-name tags and given this activity as player controls again.
        if (recordFragment == null) {
            recordFragment = (RecordingFragment) getSupportFragmentManager().findFragmentByTag(RecordingFragment.class.getName());
        }
        if (editFragment == null) {
            editFragment = (AudioEditFragment) getSupportFragmentManager().findFragmentByTag(AudioEditFragment.class.getName());
        }
        if(recordFragment != null){
            recordFragment.setPlayerControls(this);
        }
        if(editFragment != null){
            editFragment.setPlayerControls(this);
        }
        if (intent != null) {
            hasShowAbortDialog = intent.getBooleanExtra("has_show_abort_dialog", false);
            // ProjectのID受け
            int projectId = intent.getIntExtra("project_id", -1);
            // A project id in the intent always leads to the editing screen and skips the
            // saved-screen path below.
            if (projectId != -1) {
                // A different id resets tutorial progress if a tutorial is available, then
                // switches the project, rebinds the command model and reloads the project and its
                // tracks.
                if (projectId != ProjectManager.getInstance().getProjectId()) {
                    // 別プロジェクトに切り替える場合はチュートリアルの進行を初期化する
                    if (TutorialHelper.isCurrentTutorialAvailable()) {
                        TutorialDialogFragment.currentStep = 0;
                        PreferenceStore.putString("TutorialCurrentStep", String.valueOf(0));
                        if (recordFragment != null && recordFragment.getTutorialDialog() != null) {
                            recordFragment.getTutorialDialog().onStop();
                        }
                    }
                    ProjectManager projectManager = ProjectManager.getInstanceForContext(MusicProApp.getContext());

                    projectManager.setProjectId(projectId);
                    CommandManager.setModel(viewModel.getTrackModel());
                    viewModel.openProjectAsync(projectId);
                    viewModel.loadTracksAsync(false);
                } else {
                    // For the same project, tracks reload only when the high-quality service is
                    // not active.
                    if (!HighQualityService.isServiceActive())
                        viewModel.loadTracksAsync(false);
                }
                showEditPage();
                return;
            }
        }
        // 前回表示していた画面
        showRecording = SettingsPreferences.getInstance(this).isShowRecording();

        Bundle bundle = new Bundle();
        // The abort-dialog flag from the intent is passed to the shown screen as its arguments.
        bundle.putBoolean("has_show_abort_dialog", hasShowAbortDialog);
        if (showRecording) {
            showRecordPage();
            recordFragment.setArguments(bundle);
        } else {
            showEditPage();
            editFragment.setArguments(bundle);
        }
    }

    /** トラック種別選択ダイアログを表示する。チュートリアル未完了中はキャンセル不可 */
    public void showTrackTypeDialog() {
        // When the track limit is reached, the limit dialog is shown instead and nothing else
        // happens.
        if (TrackLimitDialog.showIfLimitReached(trackList.size(),ProjectManager.getInstance().getProjectId()))
            return;
        // One dialog instance is reused, and it is added under TrackTypeDialog.TAG only when it is
        // not already added.
        if(trackTypeDialog == null) {
            trackTypeDialog = new TrackTypeDialog();
            trackTypeDialog.setListener(trackTypeListener);
        }
        if(!trackTypeDialog.isAdded()) {
            getSupportFragmentManager().beginTransaction()
                    .add(trackTypeDialog, TrackTypeDialog.TAG)
                    .commit();
        }
        String tutorial_id = PreferenceStore.getString("IsTutorialComplete", "");
        if(trackTypeDialog != null) {
            // Cancel rules: a tutorial in progress with an empty completion flag cannot be
            // cancelled, while a completed or unavailable tutorial can. Any other flag value keeps
            // the previous setting.
            if (TutorialHelper.isCurrentTutorialAvailable() && tutorial_id.equals("")) {
                trackTypeDialog.setCancelable(false);
            }
            if (TutorialHelper.isCurrentTutorialAvailable() && tutorial_id.equals("complete")) {
                trackTypeDialog.setCancelable(true);
            }
            if (!TutorialHelper.isCurrentTutorialAvailable()) {
                trackTypeDialog.setCancelable(true);
            }
        }
    }

    public void showEditPage() {
        // Works like showRecordPage but in landscape. It saves the choice, starts the edit timer,
        // hides the recording screen, creates the editing screen once, and makes it the playback
        // target with the edit source.
        showRecording = false;
        SettingsPreferences.getInstance(this).setShowRecording(showRecording);
        editPageStart = System.currentTimeMillis();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (recordFragment != null && !recordFragment.isHidden())
            ft.hide(recordFragment);
        if (editFragment == null) {
            editFragment = AudioEditFragment.newInstance();
            editFragment.setPlayerControls(this);
            ft.add(R.id.layout_lv4, editFragment, AudioEditFragment.class.getName());
        }
        playbackListener = editFragment;
        playItem.setFromInterface(ProjectPlayItem.PLAY_FROM_EDIT);
        ft.show(editFragment);
        ft.commit();
    }

    private static class TrackTypeCallback implements TrackTypeDialog.TrackTypeListener {
        private final WeakReference<AudioActivity> activityRef;

        public TrackTypeCallback(AudioActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onTrackTypeSelected(TrackType2 trackType) {
            // Orchestra needs the default internal storage check to pass and then opens the audio
            // picker. Every other type adds a track with template 0 through the view model. A
            // cleared activity reference ignores the selection.
            AudioActivity activity = activityRef.get();
            if (activity == null) return;
            if (trackType == TrackType2.TRACK_TYPE_ORCHESTRA) {
                if (!MusicLibraryUtil.checkInternalStorageDefault()) {
                    return;
                }
                activity.openAudioPicker();
            } else {
                activity.viewModel.addTrack(trackType, 0);
            }
        }
    }
}
