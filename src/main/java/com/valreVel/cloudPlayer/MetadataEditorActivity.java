/*
 * Edits tag metadata (title, artist, album, album artist, composer, genre, track, disc, year) for
 * one or more media items. EditorFragment loads the selected rows from the media provider through
 * a CursorLoader and merges them, so a field covering several items holds their common value, or
 * "*" when they differ. It tracks each field's state in an Integer view tag: empty while being
 * filled, saved after the load, and edited once the user changes it. On home navigation the
 * activity has the fragment collect the edited fields into ContentValues and post an UpdateTask to
 * the background handler, which writes them to every selected row. Field tags and visibility
 * survive recreation through the saved instance state.
 */
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import com.valreVel.providers.NGMediaStore;
import com.zendesk.belvedere.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import unnamed.BaseActivity;
import unnamed.BaseFragment;
import androidx.loader.content.CursorLoader;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;

public class MetadataEditorActivity extends BaseActivity {

    /**
     * Set in onCreate, either to the fragment restored by tag or to a new one; onHomeNavigation
     * relies on it being non-null.
     */
    private EditorFragment editorFragment = null;

    /**
     * Holds the nine field views and their state; its arguments are the activity's intent extras,
     * from which it reads the item ids.
     */
    public static class EditorFragment extends BaseFragment
            implements LoaderManager.LoaderCallbacks<Cursor> {

        private static final int METADATA_EDITOR_LOADER_ID = 448725044;

        private EditText titleEdit = null;
        private EditText artistEdit = null;
        private EditText albumEdit = null;
        private EditText albumArtistEdit = null;
        private EditText composerEdit = null;
        private EditText genreEdit = null;
        private EditText trackEdit = null;
        private EditText discEdit = null;
        private EditText yearEdit = null;

        /**
         * Copies a field into values only when its tag is TAG_EDITED and its text is not "*", and
         * marks it TAG_SAVED either way so a second save does not resend it. An edited field left
         * as "*" keeps each item's own value, while an edited empty field is written as an empty
         * string.
         */
        private static void putIfChanged(
                ContentValues values,
                String field,
                EditText editText
        ) {
            if (editText.getTag() == TAG_EDITED) {
                editText.setTag(TAG_SAVED);
                String text = editText.getText().toString();
                if (!"*".equals(text)) {
                    values.put(field, text);
                }
            }
        }

        /**
         * Builds ContentValues from the edited fields under provider column names and posts one
         * UpdateTask to the handler; nothing is posted when no field yields a value.
         */
        public void saveChanges(Context context, Handler handler) {
            ContentValues contentValues = new ContentValues();
            putIfChanged(contentValues, "Title", titleEdit);
            putIfChanged(contentValues, "ArtistName", artistEdit);
            putIfChanged(contentValues, "ComposerName", composerEdit);
            putIfChanged(contentValues, "GenreName", genreEdit);

            // Album and album artist are written as a pair: if either was edited both are marked
            // edited and both are sent, though a field whose text is "*" is still skipped.
            boolean isEditedAlbumFlag = albumEdit.getTag() == TAG_EDITED
                    || albumArtistEdit.getTag() == TAG_EDITED;
            if (isEditedAlbumFlag) {
                albumEdit.setTag(TAG_EDITED);
                albumArtistEdit.setTag(TAG_EDITED);
                putIfChanged(contentValues, "AlbumName", albumEdit);
                putIfChanged(contentValues, "AlbumArtistName", albumArtistEdit);
            }

            boolean isEditedTrackFlag = trackEdit.getTag() == TAG_EDITED
                    || discEdit.getTag() == TAG_EDITED;
            // Track and disc share the TrackNumber column, so both are marked saved and combined
            // into one value.
            if (isEditedTrackFlag) {
                trackEdit.setTag(TAG_SAVED);
                discEdit.setTag(TAG_SAVED);

                int trackNumber = 0;
                // Non-numeric or empty text leaves the track at 0 without an error.
                try {
                    trackNumber = Integer.valueOf(trackEdit.getText().toString());
                } catch (Exception exc) {
                    // ignore
                }

                // disc number is stored in the thousands of the track number
                try {
                    int discNumber = Integer.valueOf(discEdit.getText().toString());
                    // For example track "5" and disc "2" give 2005; disc "2" with an empty track
                    // gives 2000.
                    trackNumber += (discNumber * 1000);
                } catch (Exception exc) {
                    // ignore
                }
                // A combined value of 0, from both fields empty or non-numeric, is not written, so
                // clearing both leaves the stored number unchanged.
                if (trackNumber != 0) {
                    contentValues.put("TrackNumber", trackNumber);
                }
            }

            if (yearEdit.getTag() == TAG_EDITED) {
                yearEdit.setTag(TAG_SAVED);

                int year = 0;
                try {
                    year = Integer.valueOf(yearEdit.getText().toString());
                } catch (Exception exc) {
                    // ignore
                }

                // Only positive years are written; empty, "*", zero or non-numeric text leaves the
                // stored year as it is.
                if (year > 0) {
                    contentValues.put("Year", Integer.valueOf(year));
                }
            }

            if (contentValues.size() == 0) {
                return;
            }

            handler.post(new UpdateTask(context, buildSelection(), contentValues));
        }

        /**
         * Cached by the first getItemIds call.
         */
        private Long[] itemIds = null;

        /**
         * Reads the "ItemIds" argument once. If it arrives as a plain Object[] rather than a
         * Long[], each element is cast to Long into a new array, and a non-Long element throws
         * ClassCastException.
         */
        private Long[] getItemIds() {
            if (itemIds != null) {
                return itemIds;
            }
            Serializable object = getArguments().getSerializable("ItemIds");
            if (object instanceof Long[]) {
                itemIds = (Long[]) object;
            } else {
                Object[] objects = (Object[]) object;
                itemIds = new Long[objects.length];
                for (int i = 0; i < objects.length; ++i) {
                    itemIds[i] = (Long) objects[i];
                }
            }
            return itemIds;
        }

        /**
         * Produces an SQL IN clause over the item ids, for example ids 4 and 9 give "_id IN
         * (4,9)". The same selection is used both for loading and for updating.
         */
        private String buildSelection() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("_id IN (");
            for (Long key : getItemIds()) {
                stringBuilder.append(String.valueOf(key));
                stringBuilder.append(",");
            }
            // Drops the trailing comma left by the loop.
            stringBuilder.setLength(stringBuilder.length() - 1);
            stringBuilder.append(")");
            return stringBuilder.toString();
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState
        ) {
            return inflater.inflate(2131493013, container, false);
        }

        /**
         * Fixed order of the nine fields. The saved "ViewTags" and "ViewViss" arrays are indexed
         * by this order, so reordering it breaks restoring state.
         */
        private EditText[] getEditTexts() {
            return new EditText[]{
                    titleEdit,
                    artistEdit,
                    albumEdit,
                    albumArtistEdit,
                    composerEdit,
                    genreEdit,
                    trackEdit,
                    discEdit,
                    yearEdit
            };
        }

        @Override
        public void onViewCreated(
                View view,
                Bundle savedInstanceState
        ) {
            titleEdit = view.findViewById(R.id.title);
            artistEdit = view.findViewById(R.id.artist);
            albumEdit = view.findViewById(R.id.album);
            albumArtistEdit = view.findViewById(R.id.album_artist);
            composerEdit = view.findViewById(R.id.composer);
            genreEdit = view.findViewById(R.id.genre);
            trackEdit = view.findViewById(R.id.track_number);
            discEdit = view.findViewById(R.id.disc_number);
            yearEdit = view.findViewById(R.id.year);

            // On recreation each field gets back its saved tag and visibility (1 visible, anything
            // else gone) before its watcher is attached.
            EditText[] editTexts = getEditTexts();
            int[] tags = savedInstanceState != null
                    ? savedInstanceState.getIntArray("ViewTags") : null;
            int[] viss = savedInstanceState != null
                    ? savedInstanceState.getIntArray("ViewViss") : null;
            for (int i = 0; i < editTexts.length; ++i) {
                EditText editText = editTexts[i];
                if (tags != null) {
                    editText.setTag(tags[i]);
                }
                if (viss != null) {
                    editText.setVisibility(viss[i] == 1 ? View.VISIBLE : View.GONE);
                }
                // Each field gets its own FieldWatcher, which routes text changes to onTextEdited.
                editText.addTextChangedListener(new FieldWatcher(this, editText));
            }

            // Title, track and disc hold per-item values, so they are hidden when more than one
            // item is edited.
            if (getItemIds().length > 1) {
                titleEdit.setVisibility(View.GONE);
                trackEdit.setVisibility(View.GONE);
                discEdit.setVisibility(View.GONE);
            }
        }

        @Override
        public void onViewStateRestored(Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);

            // The platform restores each field's text here, which fires the watchers, so the saved
            // edit state is applied again afterwards.
            int[] tags = savedInstanceState != null
                    ? savedInstanceState.getIntArray("ViewTags") : null;
            if (tags != null) {
                EditText[] editTexts = getEditTexts();
                for (int i = 0; i < editTexts.length; ++i) {
                    editTexts[i].setTag(tags[i]);
                }
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            super.onSaveInstanceState(outState);

            EditText[] editTexts = getEditTexts();
            int[] tags = new int[editTexts.length];
            int[] viss = new int[editTexts.length];
            // Tags and visibility are saved side by side. If any field has no tag yet, as before
            // the first load has set them, nothing is saved, and onActivityCreated then starts the
            // load again.
            for (int i = 0; i < tags.length; ++i) {
                EditText editText = editTexts[i];
                Object tag = editText.getTag();
                if (tag == null) {
                    return;
                }
                tags[i] = (Integer) tag;

                boolean visible = editText.getVisibility() == View.VISIBLE;
                viss[i] = visible ? 1 : 0;
            }

            outState.putIntArray("ViewTags", tags);
            outState.putIntArray("ViewViss", viss);
        }

        /**
         * Reacts only to fields that are already loaded: text set while a field is TAG_EMPTY,
         * during onLoadFinished, is ignored. Text "*" counts as unchanged (TAG_SAVED) and any
         * other text as edited.
         */
        protected void onTextEdited(EditText editText) {
            Object tag = editText.getTag();
            if (tag == TAG_SAVED || tag == TAG_EDITED) {
                String newText = editText.getText().toString();
                boolean same = newText.equals("*");
                editText.setTag(same ? TAG_SAVED : TAG_EDITED);

                // Album artist can be edited only when the album has a single, non-empty value.
                if (editText.getId() == R.id.album) {
                    albumArtistEdit.setEnabled(newText.length() > 0 && !same);
                }
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The load runs on a fresh start or when no tags were saved. Otherwise the restored
            // texts and tags are kept and the provider is not queried again, so user edits are not
            // overwritten.
            if (savedInstanceState == null ||
                    !savedInstanceState.containsKey("ViewTags")) {
                // For several items a centred long toast is shown first.
                if (getItemIds().length > 1) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        Toast txt = Toast.makeText(
                                activity.getApplicationContext(),
                                2131755299,
                                Toast.LENGTH_LONG
                        );
                        txt.setGravity(Gravity.CENTER, 0, 0);
                        txt.show();
                    }
                }

                getLoaderManager().initLoader(METADATA_EDITOR_LOADER_ID, null, this);
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(
                int i,
                Bundle args
        ) {
            // Returns null when the fragment is no longer attached to an activity.
            Activity activity = getActivity();
            if (activity == null) {
                return null;
            }

            Context context = activity.getApplicationContext();
            // Columns requested from the provider; onLoadFinished looks each one up by name.
            String[] fields = new String[]{
                    "Title",
                    "ArtistName",
                    "AlbumName",
                    "AlbumArtistName",
                    "ComposerName",
                    "GenreName",
                    "TrackNumber",
                    "Year",
                    "Type"
            };
            return new CursorLoader(
                    context,
                    NGMediaStore.Media.CONTENT_URI,
                    fields,
                    buildSelection(),
                    null,
                    null
            );
        }

        @Override
        public void onLoadFinished(
                Loader<Cursor> loader,
                Cursor cursor
        ) {
            if (cursor == null) {
                return;
            }

            int count = cursor.getCount();
            if (count == 0 || !cursor.moveToFirst()) {
                return;
            }

            // Tags are set to TAG_EMPTY before any text is set, so the watchers fired by setText
            // do not mark fields as edited.
            EditText[] editTexts = getEditTexts();
            for (EditText editText : editTexts) {
                editText.setTag(TAG_EMPTY);
            }

            int year = 0;
            boolean isVideo = false;
            int[] fieldIds = new int[]{
                    cursor.getColumnIndex("Title"),
                    cursor.getColumnIndex("ArtistName"),
                    cursor.getColumnIndex("AlbumName"),
                    cursor.getColumnIndex("AlbumArtistName"),
                    cursor.getColumnIndex("ComposerName"),
                    cursor.getColumnIndex("GenreName")
            };
            int typeId = cursor.getColumnIndex("Type");
            String[] fields = new String[fieldIds.length];

            do {
                // Overwritten on each row, so hiding fields for video follows the type of the last
                // row in the cursor.
                isVideo = cursor.getInt(typeId) == NGMediaStore.MediaType.Video.getVal();

                // Each text column is merged the same way: the first non-null value is kept, and a
                // later value that differs ignoring case turns the field into "*". For example
                // "Rock" then "rock" stays "Rock", while "Rock" then "Jazz" becomes "*". A null
                // after a value also gives "*", since equalsIgnoreCase(null) is false.
                for (int i = 0; i < fieldIds.length; ++i) {
                    String value = cursor.getString(fieldIds[i]);

                    if (fields[i] == null) {
                        fields[i] = value;
                    } else if (!fields[i].equalsIgnoreCase(value)) {
                        fields[i] = "*";
                    }
                }

                // Year merging uses 0 for not seen yet and -1 for differing rows, after which the
                // column is no longer read. Years 1999, 1999 give 1999, and 1999, 2001 give -1. A
                // 0 after a known year also gives -1, but a 0 before any year is skipped.
                if (year != -1) {
                    int yearColumn = cursor.getColumnIndex("Year");
                    int yearValue = cursor.getInt(yearColumn);
                    if (year != yearValue) {
                        if (year == 0) {
                            year = yearValue;
                        } else {
                            year = -1;
                        }
                    }
                }

                // Track and disc are filled only for a single item. A stored 2005 splits into
                // track 5 and disc 2, and a zero part is left empty.
                if (count == 1) {
                    int trackNumberColumn = cursor.getColumnIndex("TrackNumber");
                    if (!cursor.isNull(trackNumberColumn)) {
                        int trackNumber = cursor.getInt(trackNumberColumn);
                        int track = trackNumber % 1000;
                        int disc = trackNumber / 1000;
                        if (track > 0)
                            trackEdit.setText(String.valueOf(track));
                        if (disc > 0)
                            discEdit.setText(String.valueOf(disc));
                    }
                }
            } while (cursor.moveToNext());

            // "<unknown>" is shown as an empty field. This runs after merging, so "<unknown>"
            // mixed with a real value still shows "*".
            for (int i = 0; i < fields.length; ++i) {
                if ("<unknown>".equals(fields[i])) {
                    fields[i] = null;
                }
            }

            titleEdit.setText(fields[0]);
            artistEdit.setText(fields[1]);
            albumEdit.setText(fields[2]);
            albumArtistEdit.setText(fields[3]);
            composerEdit.setText(fields[4]);
            genreEdit.setText(fields[5]);

            // -1 shows "*" for differing years, and 0 leaves the field empty.
            if (year == -1) {
                yearEdit.setText("*");
            } else if (year > 0) {
                yearEdit.setText(String.valueOf(year));
            }

            albumArtistEdit.setEnabled(!TextUtils.isEmpty(fields[2]) && !"*".equals(fields[2]));

            // Fields become TAG_SAVED only after all texts are set, so only the user's later
            // typing marks them edited.
            for (EditText editText : editTexts) {
                editText.setTag(TAG_SAVED);
            }

            // For video items the audio-only fields are hidden.
            if (isVideo) {
                View[] hide = new View[]{
                        artistEdit,
                        albumEdit,
                        albumArtistEdit,
                        composerEdit,
                        trackEdit,
                        discEdit
                };
                for (View v : hide) {
                    v.setVisibility(View.GONE);
                }
            }

            // Destroying the loader stops further callbacks, so later provider changes cannot
            // replace the user's edits.
            getLoaderManager().destroyLoader(METADATA_EDITOR_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> cursorLoader) {
            // nothing
        }
    }

    /**
     * Holds the fragment weakly, so the watcher attached to the view does not keep the fragment
     * alive; once the fragment is collected, text changes are ignored.
     */
    static class FieldWatcher implements TextWatcher {

        private WeakReference<EditorFragment> editorRef = null;
        private EditText editText = null;

        public FieldWatcher(
                EditorFragment editor,
                EditText editText
        ) {
            editorRef = new WeakReference<>(editor);
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // nothing
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // nothing
        }

        @Override
        public void afterTextChanged(Editable editable) {
            EditorFragment editor = editorRef.get();
            if (editor != null) {
                editor.onTextEdited(editText);
            }
        }
    }

    /**
     * Runs on the handler's thread and applies the same values to every row matched by the
     * selection. Any exception is logged and dropped, so the user is not told of a failed update.
     */
    static class UpdateTask implements Runnable {

        private Context context = null;
        private ContentValues values = null;
        private String selection = null;

        public UpdateTask(
                Context context,
                String selection,
                ContentValues values
        ) {
            this.context = context;
            this.selection = selection;
            this.values = values;
        }

        @Override
        public void run() {
            try {
                ContentResolver resolver = context.getContentResolver();
                resolver.update(
                        NGMediaStore.Media.CONTENT_URI,
                        values,
                        selection,
                        null
                );
                // The analytics event is logged only after update returns without throwing.
                App.logEvent(context, "dt_song_metadata_edited");
            } catch (Exception exc) {
                Log.e("MetadataEditorActivity", "update error", exc);
            }
        }
    }

    /**
     * Tags are compared with ==. Tags restored through setTag(int) autobox via Integer.valueOf,
     * which returns the same cached objects for these small values, so those comparisons still
     * match.
     */
    private static final Integer TAG_EMPTY = 0;
    private static final Integer TAG_SAVED = 1;
    private static final Integer TAG_EDITED = 2;

    /**
     * Builds the launch intent; the ids reach the fragment as its "ItemIds" argument through the
     * intent extras.
     */
    public static Intent createIntent(
            Context context,
            Long[] itemIds
    ) {
        Intent intent = new Intent(context, MetadataEditorActivity.class);
        intent.putExtra("ItemIds", itemIds);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getApplicationContext();

        getSupportActionBar().setTitle(2131755732);
        Drawable drawable = context.getResources().getDrawable(2131231026);
        getSupportActionBar().setHomeAsUpIndicator(tintDrawable(drawable));

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // On recreation the existing fragment is looked up by tag, so a second copy is not added.
        if (savedInstanceState != null) {
            editorFragment = (EditorFragment) supportFragmentManager.findFragmentByTag("MetadataEditorFragment");
        }
        if (editorFragment == null) {
            Intent intent = getIntent();
            editorFragment = new EditorFragment();
            editorFragment.setArguments(intent.getExtras());
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.add(2131296557, editorFragment, "MetadataEditorFragment");
            transaction.commit();
        }
    }

    @Override
    public void onHomeNavigation() {
        Context context = getApplicationContext();
        // Changes are collected and posted before the default home navigation runs.
        editorFragment.saveChanges(context, this.backgroundHandler);
        super.onHomeNavigation();
    }

    @Override
    public int getTitleResId() {
        return 2131755732;
    }
}
