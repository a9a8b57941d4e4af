package obvitia.br.infoluckmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.model.DatabaseHelper;
import obvitia.br.infoluckmobile.model.bean.Group;
import obvitia.br.infoluckmobile.model.bean.Item;
import obvitia.br.infoluckmobile.model.bean.Remark;
import obvitia.br.infoluckmobile.vo.ItemVO;
import obvitia.br.infoluckmobile.vo.RemarkVO;
import obvitia.br.infoluckmobile.widget.NumpadCode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the list of selected products from typed codes, groups and quantity dialogs.
 */
public class AddItemActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener,
		DialogInterface.OnDismissListener {
	private DatabaseHelper db;
	private ItemListAdapter<String> itemListAdpter;
	private List<ItemVO> selectedItemsList;

	private DecimalFormat codeDecimalFormat;

	private TextView tvEntityNumber;
	private TextView tvNothingItem;

	private boolean isCheckEntityValue;
	private double entityPrice;

	private String productSizes;

	
	/**
	 * When false, the group picker reopens after every confirmed addition.
	 */
	private boolean enableDirectSend = true;
	private boolean enableGroupList = true;

	/**
	 * Set in openCodeDialog when a composition or combo starts the order.
	 */
	private boolean isComposition = false;
	private boolean isCombo = false;

	/**
	 * Open Dialog to add products
	 *
	 * @param group
	 * @param tv_quantity
	 * @param item
	 * @param itemVO
	 * @param groupDescription
	 */
	private void addProducts(final Group group, final TextView tv_quantity, final Item item, final ItemVO itemVO, final String groupDescription) {
		final Dialog dialog = new Dialog(this);
		// Nothing is added until the user confirms with Yes.
		final Button btYes = openConfirmationDialog(dialog, "Confirmação",
				"Tem certeza que deseja adicionar \"" + tv_quantity.getText().toString() + "\" unidades do mesmo produto?",
				null, 0, null, null, null, false);
		btYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				double itemQuantity;
				int itemQuantityQTD;
				// A fraction label adds one row whose quantity is the fraction (0.5, 0.333 or
				// 0.25) and appends the label to the item's description. Any other text must be an
				// integer, or parseInt throws NumberFormatException.
				if (tv_quantity.getText().toString().equals("1/2")) {
					itemQuantity = 0.500;
					itemQuantityQTD = 1;
					item.setShortDescription(item.getShortDescription() + " - 1/2");
				} else if (tv_quantity.getText().toString().equals("1/3")) {
					itemQuantity = 0.333;
					itemQuantityQTD = 1;
					item.setShortDescription(item.getShortDescription() + " - 1/3");
				} else if (tv_quantity.getText().toString().equals("1/4")) {
					itemQuantity = 0.250;
					itemQuantityQTD = 1;
					item.setShortDescription(item.getShortDescription() + " - 1/4");
				} else {
					itemQuantity = 1;
					itemQuantityQTD = Integer.parseInt(tv_quantity.getText().toString());
				}

				double price = 0.00;

				// Once a combo has been started in openCodeDialog, isCombo stays true, so every
				// product added here afterwards is priced at 0.00.
				if (!isCombo)
					price = item.getPrice();

				// Non-split items add a single row that carries the whole count and the remark
				// data already held by itemVO.
				if (!item.isSplitQuantity()) {
					List<RemarkVO> remarkListVO = itemVO.getRemarkList();
					List<RemarkVO> finalRemarkListVO = new ArrayList<>();

					if (remarkListVO.size() == 0) {
						for (Remark remark : db.findRemarksFromAItemCode(item.getCode())) {
							finalRemarkListVO.add(new RemarkVO(remark.getCode(),
									remark.getShortDescription(), remark.getFullDescription(),
									remark.isIncluded(), remark.getPrice(),
									remark.isDefault()));
						}
					} else {

						for (Remark remark : db.findRemarksFromAItemCode(item.getCode())) {

							for (RemarkVO remarkVO : remarkListVO) {
								if (remark.getCode() == remarkVO.getCode()) {
									finalRemarkListVO.add(new RemarkVO(remark.getCode(), remark.getShortDescription(),
											remark.getFullDescription(), remarkVO.isIncluded(),
											remark.getPrice(), remark.isDefault()));
									break;
								}
							}

						}

					}

					tvNothingItem.setVisibility(View.INVISIBLE);

					selectedItemsList.add(new ItemVO(item.getCode(), item.getShortDescription(),
							item.getFullDescription(), price, itemVO.getRemarkList(), itemVO.getRemarkDescription(),
							item.getIconCode(), itemQuantityQTD, item.getCodeFind(), itemVO.getRemarkPrice(),
							itemVO.isComposition(), itemVO.getCompositionQuantity(),
							itemVO.isSplitQuantity(), item.getIsGroupCaster(), item.getIdGroupCaster(),
							item.getProductQuestionList(), itemVO.isCombo(),
							itemVO.isDependencyCombo(), itemVO.getTokenCombo()));


				} else {
					// Split items add one row per unit, each with the per-row quantity. "3" gives
					// three rows of quantity 1, and "1/2" gives one row of 0.5. Each row gets its
					// own rebuilt remark list, an empty remark description and a remark price of
					// 0.
					for (int i = 0; i < itemQuantityQTD; i++) {

						List<RemarkVO> remarkListVO = itemVO.getRemarkList();
						List<RemarkVO> finalRemarkListVO = new ArrayList<>();

						if (remarkListVO.size() == 0) {
							for (Remark remark : db.findRemarksFromAItemCode(item.getCode())) {
								finalRemarkListVO.add(new RemarkVO(remark.getCode(),
										remark.getShortDescription(), remark.getFullDescription(),
										remark.isIncluded(), remark.getPrice(),
										remark.isDefault()));
							}
						} else {

							// Only database remarks whose code appears in the chosen remark list
							// are kept. They take the chosen included flag and all other fields
							// from the database. An empty chosen list keeps every remark with its
							// stored defaults.
							for (Remark remark : db.findRemarksFromAItemCode(item.getCode())) {

								for (RemarkVO remarkVO : remarkListVO) {
									if (remark.getCode() == remarkVO.getCode()) {
										finalRemarkListVO.add(new RemarkVO(remark.getCode(), remark.getShortDescription(),
												remark.getFullDescription(), remarkVO.isIncluded(),
												remark.getPrice(), remark.isDefault()));
										break;
									}
								}

							}

						}
						tvNothingItem.setVisibility(View.INVISIBLE);

						selectedItemsList.add(new ItemVO(item.getCode(), item.getShortDescription(),
								item.getFullDescription(), price, finalRemarkListVO, "",
								item.getIconCode(), itemQuantity, item.getCodeFind(), 0, itemVO.isComposition(),
								itemVO.getCompositionQuantity(), itemVO.isSplitQuantity(),
								item.getIsGroupCaster(), item.getIdGroupCaster(), item.getProductQuestionList()
								, itemVO.isCombo(), itemVO.isDependencyCombo(), itemVO.getTokenCombo()));

					}
				}
				// When direct send is off, the group picker reopens after each addition so the
				// next product can be chosen.
				dialog.cancel();

				itemListAdpter.notifyDataSetChanged();
				if (!enableDirectSend) {
					if (enableGroupList) {
						openGroupsListLayoutDialog();
					} else {
						openGroupsGridLayoutDialog();
					}
				}
			}
		});

		Button btNo = dialog.findViewById(R.id.btGenericRight);
		btNo.setText(R.string.label_button_no);
		btNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	/**
	 * Open Code info to select product
	 */
	private void openCodeDialog() {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.template_code_numpad_layout);
		if (isCheckEntityValue) {
			String label = getText(R.string.label_dialog_entityPrice).toString();
			// Shows the price with a comma separator: if the format yields "12.50", the title
			// shows "12,50".
			String value = codeDecimalFormat.format(entityPrice).replace(".", ",");
			String title = label + " " + value;
			dialog.setTitle(title);
		} else {
			dialog.setTitle(getText(R.string.label_dialog_productCode));
		}
		dialog.setCancelable(true);

		dialog.show();

		final TextView tvCode = dialog.findViewById(R.id.tvValue);
		tvCode.setText("");

		final NumpadCode np = dialog.findViewById(R.id.numpad);

		// productSizes must hold at least three values separated by '|'; fewer throws
		// ArrayIndexOutOfBoundsException. For example, "a|b|c" gives the numpad the sizes a, b and
		// c.
		String[] sizes = productSizes.split("\\|");
		np.setSizes(sizes[0], sizes[1], sizes[2]);
		np.setTv(tvCode);
		np.setEntityId(tvEntityNumber.getText().toString());
		np.setAddItemActivity(this);
		np.setDialog(dialog);


		// The queue button is usable only when the entity value check is on and the entity price
		// is non-zero. Alpha 80 of 255 dims it.
		if (!isCheckEntityValue || entityPrice == 0.00) {
			np.getBtQueue().setEnabled(false);
			np.getBtQueue().getBackground().setAlpha(80);
		}

		TextView description = dialog.findViewById(R.id.tvDescription);
		description.setText(getString(R.string.label_dialog_code));

		final Button btFractionateProducts = dialog.findViewById(R.id.btFractionateProducts);
		final Button btGroup = dialog.findViewById(R.id.btGenericLeft);
		final Button btOk = dialog.findViewById(R.id.btOk);

		btGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				if (enableGroupList) {
					openGroupsListLayoutDialog();
				} else {
					openGroupsGridLayoutDialog();
				}

			}
		});

		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tvCode.getText().length() > 0) {
					// The lookup code is the typed digits followed by the size chosen on the
					// numpad, so "12" with size "b" looks up "12b".
					String codeItem = tvCode.getText().toString() + np.getSize();
					Item selectedItem = db.findItemFromACode(codeItem);
					String groupDescription = db.findGroupFromAItemCode(codeItem);
					if (selectedItem != null) {
						if (!selectedItem.isComposition()) {
							openQuantityItemsDialog(true, null, selectedItem, null, false, groupDescription);
							dialog.cancel();
						} else {
							// Compositions and combos can only start a new order. The list must be
							// empty, or nothing is added and the dialog stays open.
							if (selectedItemsList.isEmpty()) {
								List<Item> items = db.findItemCompositionsFromCodeItem(selectedItem.getCode());
								// A composition item with no stored children is treated as a
								// combo. It is added once at quantity 1 at its own price.
								if (items.isEmpty()) {
									isCombo = true;

									List<RemarkVO> finalRemarkListVO = new ArrayList<>();
									for (Remark remark : db.findRemarksFromAItemCode(selectedItem.getCode())) {
										finalRemarkListVO.add(new RemarkVO(remark.getCode(),
												remark.getShortDescription(), remark.getFullDescription(),
												remark.isIncluded(), remark.getPrice(),
												remark.isDefault()));
									}
									selectedItemsList.add(new ItemVO(selectedItem.getCode(), selectedItem.getShortDescription(),
											selectedItem.getFullDescription(), selectedItem.getPrice(), finalRemarkListVO, "",
											selectedItem.getIconCode(), 1, selectedItem.getCodeFind(), 0,
											selectedItem.isComposition(), selectedItem.getCompositionQuantity(),
											selectedItem.isSplitQuantity(), selectedItem.getIsGroupCaster(),
											selectedItem.getIdGroupCaster(), selectedItem.getProductQuestionList(),
											false, false, ""));
									itemListAdpter.notifyDataSetChanged();

								} else {
									// The parent row carries the price. Each child row follows it
									// at 0.00 with its stored quantity.
									isComposition = true;

									List<RemarkVO> finalRemarkListVO = new ArrayList<>();
									for (Remark remark : db.findRemarksFromAItemCode(selectedItem.getCode())) {
										finalRemarkListVO.add(new RemarkVO(remark.getCode(),
												remark.getShortDescription(), remark.getFullDescription(),
												remark.isIncluded(), remark.getPrice(),
												remark.isDefault()));
									}
									selectedItemsList.add(new ItemVO(selectedItem.getCode(), selectedItem.getShortDescription(),
											selectedItem.getFullDescription(), selectedItem.getPrice(), finalRemarkListVO, "",
											selectedItem.getIconCode(), 1, selectedItem.getCodeFind(), 0,
											selectedItem.isComposition(), selectedItem.getCompositionQuantity(),
											selectedItem.isSplitQuantity(), selectedItem.getIsGroupCaster(),
											selectedItem.getIdGroupCaster(), selectedItem.getProductQuestionList(),
											false, false, ""));

									for (int i = 0; i < items.size(); i++) {

										Item item = items.get(i);
										List<RemarkVO> finalRemarkListVO1 = new ArrayList<>();

										for (Remark remark : db.findRemarksFromAItemCode(item.getCode())) {
											finalRemarkListVO1.add(new RemarkVO(remark.getCode(),
													remark.getShortDescription(), remark.getFullDescription(),
													remark.isIncluded(), remark.getPrice(),
													remark.isDefault()));
										}
										tvNothingItem.setVisibility(View.INVISIBLE);
										selectedItemsList.add(new ItemVO(item.getCode(),
												item.getShortDescription(),
												item.getFullDescription(),
												0.00, finalRemarkListVO1, "",
												item.getIconCode(), item.getQuantity(),
												item.getCodeFind(), 0, item.isComposition(),
												item.getCompositionQuantity(),
												item.isSplitQuantity(), item.getIsGroupCaster(),
												item.getIdGroupCaster(), item.getProductQuestionList()
												, false, false, ""));

									}

									itemListAdpter.notifyDataSetChanged();


								}
								dialog.cancel();
							} else {
								Toast.makeText(getApplicationContext(), "Por favor, inicie um novo pedido para adicionar combos ou composições.", Toast.LENGTH_LONG).show();
							}
						}


					} else {
						// For an unknown code, a fresh code dialog is opened before this one is
						// cancelled, so input starts from an empty code.
						Toast.makeText(getApplicationContext(), R.string.label_dialog_noAvailableCodeItem, Toast.LENGTH_SHORT).show();
						openCodeDialog();
						dialog.cancel();
					}
				} else {
					// With no code typed, the dialog stays open for input.
					Toast.makeText(getApplicationContext(), "Por favor, digite um código.", Toast.LENGTH_SHORT).show();
				}

			}
		});

		btFractionateProducts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				dialog.cancel();
				openFractionalQuantity();
			}
		});
	}
}
