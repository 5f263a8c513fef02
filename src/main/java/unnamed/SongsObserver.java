/*
 * Handles new song lists for MixedListViewModel by publishing the current folders, followed by the
 * songs, as one combined list on the mediator.
 */
package unnamed;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class SongsObserver implements Observer {
    final MediatorLiveData mediator;
    final MixedListViewModel viewModel;

    @Override
    public void onChanged(Object value) {
        this.mergeWithFolders((List) value);
    }

    public final void mergeWithFolders(List<Song> songs) {
        // Waits until folders have a value too, so the mediator never emits a list missing its
        // folders; FoldersObserver does the merge if the folders come later.
        if (songs != null && MixedListViewModel.getFolders(viewModel).getValue() != null) {
            List data = (List) (new ArrayList());
            data.addAll((Collection) MixedListViewModel.getFolders(viewModel).getValue());
            data.addAll((Collection) songs);
            mediator.setValue(data);
        }

    }

    SongsObserver(MediatorLiveData mediator, MixedListViewModel viewModel) {
        this.mediator = mediator;
        this.viewModel = viewModel;
    }
}
