/*
 * Handles new folder lists for MixedListViewModel by publishing the folders, followed by the
 * current songs, as one combined list on the mediator.
 */
package unnamed;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class FoldersObserver implements Observer {
    final MediatorLiveData mediator;
    final MixedListViewModel viewModel;

    @Override
    public void onChanged(Object value) {
        this.mergeWithSongs((List) value);
    }

    public final void mergeWithSongs(List<FolderItem> folders) {
        // Publishes only once both lists have values, so the mediator never emits a list with one
        // part missing; SongsObserver does the merge when the songs arrive later.
        if (folders != null && viewModel.getSongs().getValue() != null) {
            List data = (List) (new ArrayList());
            data.addAll((Collection) folders);
            data.addAll((Collection) viewModel.getSongs().getValue());
            mediator.setValue(data);
        }

    }

    FoldersObserver(MediatorLiveData mediator, MixedListViewModel viewModel) {
        this.mediator = mediator;
        this.viewModel = viewModel;
    }
}
