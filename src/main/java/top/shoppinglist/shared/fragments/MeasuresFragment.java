/*
 * Shows the measures list from the remote database, mirroring it in a local list that every add,
 * rename and delete edits before the whole list is sent back with setValue. onCreateView binds
 * views and wires the input, toolbar, bottom navigation and swipe handling; onResume then
 * subscribes to remote data and registers the empty-state observer, and onPause undoes both, so
 * data is received only between those two calls. Non-empty snapshots replace the local list and
 * the adapter's contents, while left and right swipes open a delete confirmation or a rename
 * dialog that write through that same local list.
 */
package top.shoppinglist.shared.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.Unbinder;

import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import top.shoppinglist.shared.AppUtils;
import top.shoppinglist.shared.R;
import top.shoppinglist.shared.SwipeActionCallback;
import top.shoppinglist.shared.adapters.MeasureListAdapter;
import top.shoppinglist.shared.activities.MainActivity;

/**
 * Lists the measures stored under measuresRef and lets the user add, rename and delete them; each
 * change writes the whole list back.
 */
public class MeasuresFragment extends BaseListFragment {
	private Unbinder unbinder;
	/**
	 * Cleared and refilled from each snapshot, and the list every edit modifies and writes back,
	 * so edits made between snapshots start from the last one received.
	 */
	private final List<String> measures = new ArrayList<>();
	private MeasureListAdapter measuresAdapter;
	/**
	 * Non-null only between onResume and onPause; kept so onPause can remove exactly the listener
	 * that was added.
	 */
	private ValueEventListener valueListener;
	private RecyclerView.AdapterDataObserver adapterObserver;

	@BindView(R.id.toolbar) Toolbar toolbar;
	@BindView(R.id.empty_view_text) TextView emptyView;
	@BindView(R.id.recycler_view) RecyclerView recyclerView;
	@BindView(R.id.measure_input) EditText measureName;
	@BindView(R.id.add_measure_btn) Button addButton;
	@BindView(R.id.main_progress) ProgressBar mainProgress;
	@BindView(R.id.bottom_nav) BottomNavigationView bottomNavigationView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_measures, container, false);
		unbinder = ButterKnife.bind(this, v);

		setupBottomNavigation();
		setupMeasureInputWatcher();
		setupToolbar();

		measuresAdapter = new MeasureListAdapter();
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		// Only the whole-data onChanged callback is handled, so item-level notifications such as
		// notifyItemChanged do not refresh the empty view.
		adapterObserver = new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				updateEmptyState();
			}
		};
		recyclerView.setAdapter(measuresAdapter);

		// Drag directions are 0, so only left and right swipes are active.
		SwipeActionCallback swipeActionCallback = new SwipeActionCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, getActivity(), R.drawable.ic_mode_edit_24dp, R.drawable.ic_cancel_24dp) {
			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
				switch (swipeDir) {
					case ItemTouchHelper.LEFT:
						confirmDelete(viewHolder.getAdapterPosition());
						break;
					case ItemTouchHelper.RIGHT:
						showEditDialog(viewHolder.getAdapterPosition());
						break;
				}
			}

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				// Returning false rejects every move; with no drag directions set, moves are not
				// started.
				return false;
			}
		};

		new ItemTouchHelper(swipeActionCallback).attachToRecyclerView(recyclerView);

		return v;
	}

	/**
	 * Renames only the first match; if oldMeasure is no longer in the list, for example after a
	 * newer snapshot, nothing is written.
	 */
	private void replaceMeasure(String oldMeasure, String newMeasure) {
		int index = measures.indexOf(oldMeasure);
		if (index != -1) {
			measures.set(index, newMeasure);
			measuresRef.setValue(measures);
		}
	}

	private void setAddButtonEnabled(boolean enabled) {
		addButton.setEnabled(enabled);
	}

	/**
	 * The name is read when the dialog opens, so the later delete removes that name by value even
	 * if row positions shift meanwhile.
	 */
	private void confirmDelete(final int position) {
		final String measure = measuresAdapter.getMeasure(position);

		new android.support.v7.app.AlertDialog.Builder(getActivity())
			.setTitle(R.string.delete)
			.setMessage(R.string.are_you_shure)
			.setCancelable(false)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// ItemTouchHelper leaves a swiped row off screen until the adapter reports a
					// change, so cancelling redraws the row at its old position.
					measuresAdapter.notifyItemChanged(position);
					dialog.dismiss();
				}
			})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeMeasure(measure);
					dialog.dismiss();
				}
			}).show();
	}

	/**
	 * List.remove(Object) drops only the first equal entry and changes nothing if the name is
	 * gone; the whole list is written in both cases.
	 */
	private void removeMeasure(String measure) {
		measures.remove(measure);
		measuresRef.setValue(measures);
	}

	private void showEditDialog(final int position) {
		final String measure = measuresAdapter.getMeasure(position);

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_input_text, null, false);

		final EditText text = ButterKnife.findById(view, R.id.input);
		text.setText(measure);

		builder
			.setTitle(R.string.edit)
			.setView(view)
			.setCancelable(false)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					measuresAdapter.notifyItemChanged(position);
					dialog.dismiss();
				}
			})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String newName = text.getText().toString().trim();
					// A blank or unchanged name writes nothing; either way the row is redrawn
					// below so the swiped item comes back. Example: editing "kg" to "  kg " trims
					// to "kg" and is skipped.
					if (!newName.isEmpty() && !newName.equals(measure)) {
						replaceMeasure(measure, newName);
					}

					measuresAdapter.notifyItemChanged(position);
					dialog.dismiss();
				}
			}).show();
	}

	private void updateEmptyState() {
		// Switches between the empty text and the list from the adapter's item count alone.
		if (measuresAdapter.getItemCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	private void setupBottomNavigation() {
		// Marks the measures item as current; selecting it again falls to return false and nothing
		// happens.
		bottomNavigationView.getMenu().findItem(R.id.user_dict).setChecked(false);
		bottomNavigationView.getMenu().findItem(R.id.measures).setChecked(true);

		bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem item) {
				switch (item.getItemId()) {
					// getActivity() is cast to MainActivity, so the host must be a MainActivity or
					// a ClassCastException is thrown.
					case R.id.user_dict:
						((MainActivity) getActivity()).showFragment(new GoodsFragment());
						return true;
					case R.id.categories:
						((MainActivity) getActivity()).showFragment(new CategoriesFragment());
						return true;
				}

				return false;
			}
		});
	}

	private void setupToolbar() {
		toolbar.setNavigationIcon(R.drawable.ic_menu_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MainActivity) getActivity()).getDrawerLayout().openDrawer(GravityCompat.START);
			}
		});
	}

	private void setupMeasureInputWatcher() {
		measureName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				// The length is checked untrimmed, so spaces alone enable the button;
				// onAddMeasureClicked then trims them away and adds nothing.
				if (charSequence.length() == 0) {
					setAddButtonEnabled(false);
				} else {
					setAddButtonEnabled(true);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
	}

	private void subscribeToMeasures() {
		valueListener = measuresRef.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
				// An empty node leads to loadMeasures when online; otherwise only a toast appears
				// and the progress bar stays visible.
				if (snapshot.getValue() == null) {
					if (AppUtils.isNetworkConnected(getActivity())) {
						loadMeasures();
					} else {
						showToast(R.string.no_connection);
					}
				} else {
					// Example: a snapshot of ["kg", "l"] replaces whatever the local list held
					// with those two entries, and the adapter receives the same values.
					measures.clear();
					List<String> storedMeasures = snapshot.getValue(new com.google.firebase.database.GenericTypeIndicator<ArrayList<String>>() {
					});
					measures.addAll(storedMeasures);
					mainProgress.setVisibility(View.GONE);
					measuresAdapter.setMeasures(storedMeasures);
				}
			}

			@Override
			public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
				mainProgress.setVisibility(View.GONE);
				showToast(R.string.permission_denied);
			}
		});
	}

	@OnClick(R.id.add_measure_btn)
	public void onAddMeasureClicked() {
		String measure = measureName.getText().toString().trim();
		// Duplicates and blank input are ignored with no message. Clearing the text afterwards
		// makes the watcher disable the add button again.
		if (!measures.contains(measure) && !measure.isEmpty()) {
			measures.add(measure);
			measuresRef.setValue(measures);
			measureName.getText().clear();
			showToastMessage(measure);
		}
	}

	@OnEditorAction(R.id.measure_input)
	public boolean onEditorAction() {
		// The check is untrimmed; whitespace goes on to onAddMeasureClicked, which ignores it.
		// Returning true marks the action consumed in every case.
		if (measureName.getText().toString().isEmpty()) {
			showToast(R.string.enter_name);
			measureName.requestFocus();
		} else {
			onAddMeasureClicked();
		}

		return true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After unbinding, the bound view fields are null, so nothing using them may run after
		// onDestroyView.
		unbinder.unbind();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Adding here and removing in onPause keeps one listener and one observer registration per
		// resumed period; registering the same observer twice would throw.
		subscribeToMeasures();
		measuresAdapter.registerAdapterDataObserver(adapterObserver);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (valueListener != null) {
			measuresRef.removeEventListener(valueListener);
		}
		valueListener = null;

		measuresAdapter.unregisterAdapterDataObserver(adapterObserver);
	}
}
