/*
 * Holds the current query arguments in LiveData for a list screen. configure edits a copy of them,
 * normalizes it and publishes it only when it changed, and refresh republishes it. Subclasses turn
 * the value into queries and must override the load methods, because the base versions throw.
 * buildSectionIndex reads orderBy from the same value.
 */
package com.valreVel.db

import android.app.Application
import android.os.Build
import com.valreVel.cloudPlayer.App
import java.util.Locale
import unnamed.SettingsUtils
import androidx.lifecycle.MutableLiveData
import unnamed.QueryArgs
import androidx.lifecycle.AndroidViewModel

abstract class BaseViewModel<T>(app: Application) : AndroidViewModel(app)
{
	/**
	 * Stays null until configure first runs, so loaders that dereference it with !! need configure
	 * to have been called first.
	 */
	protected val queryArgsData = MutableLiveData<QueryArgs>()

	open fun loadItems(): List<T>
	{
		throw Exception("not implemented")
	}

	open fun loadIds(): List<Long>
	{
		throw Exception("not implemented")
	}

	open fun loadSectionIndex(): HashMap<Int, String>? = null

	// Maps the position of each new first letter to that letter; only done when the first sort column is collated
	fun buildSectionIndex(provider: (String) -> List<String?>): HashMap<Int, String>?
	{
		val sortOrder = this.queryArgsData.value?.orderBy ?: return null
		val firstSort = sortOrder.split(",").first()
		if (firstSort.indexOf(collateClause) == -1) return null
		// With orderBy "Media.Title COLLATE UNICODE, Artists.Name", this yields Media.Title, which
		// is the column handed to the provider.
		val firstWord = firstSort.split(" ").first()
		val sectionIndex = LinkedHashMap<Int, String>()
		for ((i, section) in provider.invoke(firstWord).withIndex())
		{
			if (section == null)
				continue

			val uppercase = section.uppercase(Locale.getDefault())
			val sectionStr = if (uppercase.length > 1) uppercase.substring(0, 1) else uppercase

			// Example: the letters a, A, b, null, c give {0=A, 2=B, 4=C}, and rows 1 and 3 add
			// nothing.
			if (sectionIndex.size == 0 || sectionIndex.values.last() != sectionStr)
			{
				sectionIndex[i] = sectionStr
			}
		}

		return sectionIndex
	}

	fun refresh()
	{
		// Setting the same object again still notifies observers, so switchMap subscribers rebuild
		// their data.
		this.queryArgsData.value = this.queryArgsData.value
	}

	fun configure(queryUnit: QueryArgs.() -> Unit)
	{
		val context = getApplication<App>().applicationContext
		val current = this.queryArgsData.value
		val qa = current?.copy() ?: QueryArgs()
		queryUnit.invoke(qa)

		qa.offlineOnly = SettingsUtils.getDownloadedOnly(context)

		qa.query =
			qa.query?.lowercase(Locale.getDefault())?.trim()

		// For example, "  Rock " becomes "rock", and a blank query becomes null so that no search
		// filter is added.
		if (qa.query?.isEmpty() == true)
			qa.query = null

		if (qa != current)
			this.queryArgsData.value = qa
	}

	companion object
	{
		val collateClause =
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				" COLLATE UNICODE"
			else
				" COLLATE NOCASE"
	}
}
