/*
 * Creates every app view model that takes the Application and the shared data repository, through
 * one process-wide factory. getInstance builds the factory once with a new DataModels, so all the
 * view models it creates share that one repository. ViewModelProvider calls create only when the
 * owner has no instance of the requested class yet.
 */
package jp.co.draratro.mc.musicpro.base;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.transfer.TransferViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.ExportViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.ListViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MainViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.MixerViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.PreferenceViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.ProjectFilesViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.RecordViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.RecordingViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.SelectedTrackViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.TrackListViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.TrackListViewModel2;
import jp.co.draratro.mc.musicpro.ui.viewmodel.VideoEditorViewModel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.VideoRecordViewModel;

public final class ViewModelFactory extends ViewModelProvider.NewInstanceFactory {

  /**
   * volatile makes the double-checked locking in getInstance see a fully constructed factory.
   */
  private static volatile ViewModelFactory instance;
  private final DataModels repository;
  private final Application application;

  private ViewModelFactory(Application application, DataModels repository) {
    this.application = application;
    this.repository = repository;
  }

  /**
   * Only the first call's Application is kept; once the instance exists, later arguments are
   * ignored.
   */
  public static ViewModelFactory getInstance(Application application) {
    if (instance == null) {
      synchronized (ViewModelFactory.class) {
        if (instance == null) {
          // The lock is taken only while instance is null, and this second check stops two threads
          // that both saw null from building two factories and two repositories.
          instance = new ViewModelFactory(application, new DataModels());
        }
      }
    }
    return instance;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  @Override
  public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
    // isAssignableFrom is true when modelClass is the listed class or one of its supertypes, so
    // the chain is tested in this order and the first match wins. A request for a type shared by
    // several listed classes gets the earliest one. For example, asking for MainViewModel.class
    // matches this first test and returns a new MainViewModel.
    if (modelClass.isAssignableFrom(MainViewModel.class)) {
      return (T) new MainViewModel(application, repository);
    } else if (modelClass.isAssignableFrom(ListViewModel.class)) {
      return (T) new ListViewModel(application, repository);
    } else if (modelClass.isAssignableFrom(TrackListViewModel2.class)) {
      return (T) new TrackListViewModel2(application, repository);
    } else if (modelClass.isAssignableFrom(RecordViewModel.class)) {
      return (T) new RecordViewModel(application, repository);
    } else if (modelClass.isAssignableFrom(ExportViewModel.class)) {
      return (T) new ExportViewModel(application, repository);
    } else if (modelClass.isAssignableFrom(MixerViewModel.class)) {
      return (T) new MixerViewModel(application, repository);
    } else if (modelClass.isAssignableFrom(PreferenceViewModel.class)) {
      return (T) new PreferenceViewModel(application, repository);
    } else if (modelClass.isAssignableFrom(RecordingViewModel.class)) {
      return (T) new RecordingViewModel(application, repository);
    } else if (modelClass.isAssignableFrom(VideoRecordViewModel.class)) {
      return (T) new VideoRecordViewModel(application, repository);
    } else if (modelClass.isAssignableFrom(VideoEditorViewModel.class)) {
      return (T) new VideoEditorViewModel(application, repository);
    } else if (modelClass.isAssignableFrom(SelectedTrackViewModel.class)) {
      return (T) new SelectedTrackViewModel(application, repository);
    } else if (modelClass.isAssignableFrom(TrackListViewModel.class)) {
      return (T) new TrackListViewModel(application, repository);
    } else if (modelClass.isAssignableFrom(TransferViewModel.class)) {
      return (T) new TransferViewModel(application, repository);
    } else if (modelClass.isAssignableFrom(ProjectFilesViewModel.class)) {
      return (T) new ProjectFilesViewModel(application, repository);
    } else {
      // A class missing from this chain fails here, so each new view model built from the
      // Application and DataModels needs its own branch above.
      throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
    }
  }
}
