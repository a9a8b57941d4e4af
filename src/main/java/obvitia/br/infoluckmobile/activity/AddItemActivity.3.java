package obvitia.br.infoluckmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ScaleXSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.model.DatabaseHelper;
import obvitia.br.infoluckmobile.model.bean.Group;
import obvitia.br.infoluckmobile.model.bean.Item;
import obvitia.br.infoluckmobile.model.bean.Remark;
import obvitia.br.infoluckmobile.vo.ItemVO;
import obvitia.br.infoluckmobile.vo.RemarkVO;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen where items are picked by group or by code and added to selectedItemsList. It also
 * listens for list clicks, view clicks and dialog dismissal.
 */
public class AddItemActivity extends Activity  implements AdapterView.OnItemClickListener, View.OnClickListener, DialogInterface.OnDismissListener {

	private TextView tvNothingItem;
	private Button btSend;

	/**
	 * Items added so far. When isCombo is set, entry 0 is the combo and the others belong to it,
	 * so the combo checks read entry 0 and assume the list is not empty.
	 */
	private List<ItemVO> selectedItemsList;

	private ItemListAdapter<String> itemListAdpter;

	private DatabaseHelper db;

	private boolean hasCard = true;
	private boolean enableDirectSend = true;
	private boolean selectCardToSend = true;
	private boolean enableItemList = true;
	private boolean enableGroupList = true;
	private boolean isComposition = false;
	private boolean isCombo = false;

	/*
	 * Builds the quantity dialog for an item: the quantity buttons, the send and
	 * remarks actions, and the add-and-continue actions.
	 */
	private void openQuantityItemsDialog(final boolean isFromCode, final Group group, final Item item, final String initialLetter, final boolean hasOnlyOneLetter, final String groupDescrtiption) {

		final Dialog dialog = new Dialog(AddItemActivity.this);
		dialog.setContentView(R.layout.template_quantity_layout); // use custom xml

		final String title = groupDescrtiption + " - "
							+ item.getCodeFind() + " "
							+ item.getShortDescription();

		SpannableStringBuilder ssBuilser = new SpannableStringBuilder(title);
		// Scaling the title to 70% width lets long group and item descriptions fit the title bar.
		ScaleXSpan scaleSpan = new ScaleXSpan(.7f);
		ssBuilser.setSpan(scaleSpan, 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		dialog.setTitle(ssBuilser);
		dialog.setCancelable(true);
		// Every cancel recomputes the total price, including the cancel that each action below
		// makes.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				calculateTotalPrice();
			}

		});
		dialog.show();

		final CheckBox cbSplitQuantity = (CheckBox) dialog.findViewById(R.id.cbSplitQuantity);
		cbSplitQuantity.setChecked(item.isSplitQuantity());

		final Button btPlus = (Button) dialog.findViewById(R.id.btPlus);
		final Button btMinus = (Button) dialog.findViewById(R.id.btMinus);
		final Button btSend = (Button) dialog.findViewById(R.id.btSend);
		final Button btRemarks = (Button) dialog.findViewById(R.id.btRemarks);
		final Button btAddAndCheck = (Button) dialog.findViewById(R.id.btAddAndCheck);
		final Button btAddAndContinueToGroups = (Button) dialog.findViewById(R.id.btAddAndContinueToGroups);
		final Button btAddAndContinueToItems = (Button) dialog.findViewById(R.id.btAddAndContinueToItems);
		final Button btBack = (Button) dialog.findViewById(R.id.btBack);
		final Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
		// Direct send is disabled for compositions and when the setting is off. The alpha of 50
		// dims the button to show this.
		if(!enableDirectSend || item.isComposition()){
			btSend.setEnabled(false);
			btSend.getBackground().setAlpha(50);
		}
		final TextView tvQuantity = (TextView) dialog.findViewById(R.id.tvQuantity);
		tvQuantity.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				openMannuallyQuantityDialog(title, tvQuantity, item);
			}

		});

		cbSplitQuantity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The split choice is written to the item at once, so it holds even if the dialog
				// is cancelled.
				item.setSplitQuantity(isChecked);
			}

		});

		btPlus.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String quantity = tvQuantity.getText().toString().replace(",", ".");
				// Items that cannot take fractions are normalised before the step below runs. A
				// fraction becomes 1, and a decimal is truncated, with anything at or below zero
				// shown as 0.
				if(!item.getIsFraction()){
					if(quantity.equals("1/2") || quantity.equals("1/3") || quantity.equals("1/4")) tvQuantity.setText("1");
					else {
						double qtTv = Double.parseDouble(tvQuantity.getText().toString().replace(",", "."));
						int qty = (int)qtTv;
						tvQuantity.setText(String.valueOf(qty <= 0 ? 0 : qty));
					}
				}
				tvQuantity.setText(tvQuantity.getText().toString().replace(",", "."));
				// Fractions step up the ladder 1/4 → 1/3 → 1/2 → 1, and after 1 the whole-number
				// branch below takes over.
				if(tvQuantity.getText().toString().equals("1/4")){
					tvQuantity.setText("1/3");
				}
				else if(tvQuantity.getText().toString().equals("1/3")) {
					tvQuantity.setText("1/2");
				}
				else if(tvQuantity.getText().toString().equals("1/2")) {
					tvQuantity.setText("1");
				}
				else {
					try{
						int value =  Integer.parseInt(tvQuantity.getText().toString());

						if(isCombo) {
							int totalItems = 1;
							for (int i=1; i<selectedItemsList.size(); i++) {
								totalItems+=selectedItemsList.get(i).getQuantity();
							}
							// While building a combo, entry 0 of selectedItemsList is the combo
							// and the rest are its items. totalItems starts at 1 to count the unit
							// being added. Example: with a composition quantity of 5 and items
							// already totalling 2, totalItems is 3, so the value rises only while
							// it is at most 2, which caps the dialog at 3.
							if(value <= (selectedItemsList.get(0).getCompositionQuantity() - totalItems)) {
								tvQuantity.setText(String.valueOf(value + 1));
							}
						} else {
							// Outside a combo the count stops at 50: 49 still steps up, 50 does
							// not.
							if(value <= 49) {
								tvQuantity.setText(String.valueOf(value + 1));
							}
						}
					} catch(NumberFormatException e) {
						// A decimal such as 2.5 fails the integer parse and steps to the next
						// whole number, 3. This path ignores both the combo cap and the cap of 50.
						tvQuantity.setText(String.valueOf(Double.valueOf(tvQuantity.getText().toString()).intValue() + 1));
					}

				}
			}

		});

		btMinus.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String quantity = tvQuantity.getText().toString().replace(",", ".");
				if(!item.getIsFraction()) {
					if(quantity.equals("1/2") || quantity.equals("1/3") || quantity.equals("1/4")) tvQuantity.setText("1");
					else {
						double qtTv = Double.parseDouble(tvQuantity.getText().toString().replace(",", "."));
						int qty = (int)qtTv;
						// Whole values at or below 1 are lifted to 2, so the decrement below
						// leaves non-fractional items at 1 or more.
						tvQuantity.setText(String.valueOf(qty <= 1 ? 2 : qty));
					}
				}
				tvQuantity.setText(tvQuantity.getText().toString().replace(",", "."));
				// 1/4 is the smallest fraction, so minus leaves it unchanged.
				if(tvQuantity.getText().toString().equals("1/4")){

				}
				else if(tvQuantity.getText().toString().equals("1/2")) {
					tvQuantity.setText("1/3");
				}
				else if(tvQuantity.getText().toString().equals("1/3")) {
					tvQuantity.setText("1/4");
				}
				else if(tvQuantity.getText().toString().equals("1")) {
					// From 1, minus steps down the fraction ladder 1 → 1/2 → 1/3 → 1/4.
					tvQuantity.setText("1/2");
				}
				else{
					try{
						int value = Integer.parseInt(tvQuantity.getText().toString());
						tvQuantity.setText(String.valueOf(value - 1));
					}
					catch(NumberFormatException e){
						// A decimal below one, such as 0.5, drops to 1/2. A larger one, such as
						// 2.5, is truncated to 2 rather than decremented.
						if(Double.valueOf(tvQuantity.getText().toString()).intValue() < 1){
							tvQuantity.setText("1/2");
						}
						else {
							tvQuantity.setText(String.valueOf(Double.valueOf(tvQuantity.getText().toString()).intValue()));
						}
					}


				}
			}

		});

		// remarkList and itemVO live for one dialog, so choices made in the remarks or questions
		// dialogs reach every action here.
		final List<Remark> remarkList = new ArrayList<Remark>();
		final ItemVO itemVO = new ItemVO();

		btSend.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.cancel();
				double quantityValue;
				double quantityItems;

				// quantityValue is the amount on each order entry and quantityItems is the number
				// of units. A fraction is one unit of a part, so 1/3 gives 0.333 on one unit.
				if(tvQuantity.getText().toString().equals("1/2")){
					quantityValue = 0.5;
					quantityItems = 1.0;
				}
				else if(tvQuantity.getText().toString().equals("1/3")){
					quantityValue = 0.333;
					quantityItems = 1.0;
				}
				else if(tvQuantity.getText().toString().equals("1/4")){
					quantityValue = 0.25;
					quantityItems = 1.0;
				}
				else{
					quantityValue = Double.parseDouble(tvQuantity.getText().toString().replace(",", "."));
					// A comma marks a typed decimal such as "1,5", which becomes one unit carrying
					// the whole amount. Otherwise "3" gives three units worth 1 each, and a value
					// below one, such as "0.5", keeps that value for both.
					if(tvQuantity.getText().toString().contains(",")) quantityItems = 1.0;
					else {
						quantityItems = quantityValue;
						quantityValue = (quantityValue < 1) ? quantityItems : 1;
					}
				}

				// If the user never opened the remarks, this fills the itemVO's own list with the
				// item's remarks from the database, so the entries added below carry them.
				List<RemarkVO> remarkListVO = itemVO.getRemarkList();
				if(remarkListVO.size() == 0) {
					List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
					for(Remark remark : remarkList) {
						remarkListVO.add(new RemarkVO(remark.getCode(),
														remark.getShortDescription(),
														remark.getFullDescription(),
														remark.isIncluded(),
														remark.getPrice(),
														remark.isDefault()));
					}
				}
				if(hasCard){
					// When direct send and card selection are both on, adding the item is left to
					// the card dialog. Otherwise the item is added here and sent at once.
					if(enableDirectSend && selectCardToSend){
						openAddCardDialog(quantityItems, group, item, initialLetter, itemVO, dialog, hasOnlyOneLetter, quantityValue, true);
					}
					else {
						double price;
						// Items inside a combo are added at price 0.
						if(!isCombo) {
							price = item.getPrice();
						} else {
							price = 0.0;
						}
						// Without split quantity, one entry holds all the units. With it, one
						// entry per unit is added, each holding quantityValue, so "3" adds three
						// entries of quantity 1.
						if(!item.isSplitQuantity()) {
							// Entries marked as combo dependencies that hold this same token
							// object take the new unit count, so they follow this item's quantity.
							String tokenVO = itemVO.getTokenCombo();
							for(ItemVO itemVOQuestions : selectedItemsList) {
								if(itemVOQuestions.isDependencyCombo() && tokenVO == itemVOQuestions.getTokenCombo()) {
									itemVOQuestions.setQuantity(quantityItems);
								}
							}
							selectedItemsList.add(new ItemVO(item.getCode(),
									item.getShortDescription(),
									item.getFullDescription(),
									price,
									itemVO.getRemarkList(),
									itemVO.getRemarkDescription(),
									item.getIconCode(),
									quantityItems,
									item.getCodeFind(),
									itemVO.getRemarkPrice(),
									itemVO.isComposition(),
									itemVO.getCompositionQuantity(),
									itemVO.isSplitQuantity(),
									item.getIsGroupCaster(),
									item.getIdGroupCaster(),
									item.getProductQuestionList(),
									itemVO.isCombo(),
									itemVO.isDependencyCombo(),
									itemVO.getTokenCombo()));
						} else {
							String tokenVO = itemVO.getTokenCombo();
							for(ItemVO itemVOQuestions : selectedItemsList) {
								if(itemVOQuestions.isDependencyCombo() && tokenVO == itemVOQuestions.getTokenCombo()) {
									itemVOQuestions.setQuantity(quantityItems);
								}
							}
							// The loop runs once per started unit, so a count of 0.5 still adds
							// one entry and 2.5 adds three.
							for(int i=0; i<quantityItems; i++){
								selectedItemsList.add(new ItemVO(item.getCode(),
										item.getShortDescription(),
										item.getFullDescription(),
										price,
										itemVO.getRemarkList(),
										itemVO.getRemarkDescription(),
										item.getIconCode(),
										quantityValue,
										item.getCodeFind(),
										itemVO.getRemarkPrice(),
										itemVO.isComposition(),
										itemVO.getCompositionQuantity(),
										itemVO.isSplitQuantity(),
										item.getIsGroupCaster(),
										item.getIdGroupCaster(),
										item.getProductQuestionList(),
										itemVO.isCombo(),
										itemVO.isDependencyCombo(),
										itemVO.getTokenCombo()));
							}
						}
						tvNothingItem.setVisibility(View.INVISIBLE);
						send(itemVO.getRemarkList(), quantityItems, dialog, group, initialLetter, hasOnlyOneLetter, selectCardToSend, false);
					}
				}
				else{
					double price;
					if(!isCombo) {
						price = item.getPrice();
					} else {
						price = 0.0;
					}
					
					if(!item.isSplitQuantity()) {
						String tokenVO = itemVO.getTokenCombo();
						for(ItemVO itemVOQuestions : selectedItemsList) {
							if(itemVOQuestions.isDependencyCombo() && tokenVO == itemVOQuestions.getTokenCombo()) {
								itemVOQuestions.setQuantity(quantityItems);
							}
						}
						selectedItemsList.add(new ItemVO(item.getCode(),
								item.getShortDescription(),
								item.getFullDescription(),
								price,
								itemVO.getRemarkList(),
								itemVO.getRemarkDescription(),
								item.getIconCode(),
								quantityItems,
								item.getCodeFind(),
								itemVO.getRemarkPrice(),
								itemVO.isComposition(),
								itemVO.getCompositionQuantity(),
								itemVO.isSplitQuantity(),
								item.getIsGroupCaster(),
								item.getIdGroupCaster(),
								item.getProductQuestionList(),
								itemVO.isCombo(),
								itemVO.isDependencyCombo(),
								itemVO.getTokenCombo()));
					} else {
						String tokenVO = itemVO.getTokenCombo();
						for(ItemVO itemVOQuestions : selectedItemsList) {
							if(itemVOQuestions.isDependencyCombo() && tokenVO == itemVOQuestions.getTokenCombo()) {
								itemVOQuestions.setQuantity(quantityItems);
							}
						}
						for(int i=0; i<quantityItems; i++){
							selectedItemsList.add(new ItemVO(item.getCode(),
									item.getShortDescription(),
									item.getFullDescription(),
									price,
									itemVO.getRemarkList(),
									itemVO.getRemarkDescription(),
									item.getIconCode(),
									quantityValue,
									item.getCodeFind(),
									itemVO.getRemarkPrice(),
									itemVO.isComposition(),
									itemVO.getCompositionQuantity(),
									itemVO.isSplitQuantity(),
									item.getIsGroupCaster(),
									item.getIdGroupCaster(),
									item.getProductQuestionList(),
									itemVO.isCombo(),
									itemVO.isDependencyCombo(),
									itemVO.getTokenCombo()));
						}
					}
					tvNothingItem.setVisibility(View.INVISIBLE);
					send(itemVO.getRemarkList(), quantityItems, dialog, group, initialLetter, hasOnlyOneLetter, selectCardToSend, false);
				}
			}

		});

		btRemarks.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Remarks are loaded from the database only while none have been chosen and no
				// description was typed, so reopening keeps earlier choices.
				if(itemVO.getRemarkDescription().equals("") && itemVO.getRemarkList().size() == 0){
					remarkList.addAll(db.findRemarksFromAItemCode(item.getCode()));
					List<RemarkVO> remarkListVO = new ArrayList<>();
					for(Remark remark : remarkList){
						RemarkVO remarkVO = new RemarkVO(remark.getCode(), remark.getShortDescription(), remark.getFullDescription(), remark.isIncluded(), remark.getPrice(), remark.isDefault());
						remarkListVO.add(remarkVO);
					}
					itemVO.setRemarkList(remarkListVO);
				}
				itemVO.setCodeFind(item.getCodeFind());
				itemVO.setShortDescription(item.getShortDescription());
				// Product questions take precedence over remarks, and the questions dialog starts
				// at question 0.
				if(item.getProductQuestionList() != null && item.getProductQuestionList().size() > 0){
					itemVO.setProductQuestionVOList(item.getProductQuestionList());
				}
				if(itemVO.getProductQuestionVOList() != null && itemVO.getProductQuestionVOList().size() > 0) {
					openItemQuestionsDialog(itemVO, 0);
				} else {
					openItemRemarksDialog(itemVO, groupDescrtiption);
				}
			}

		});

		btBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				// A null group means the item was reached by code, so Back returns to the code
				// dialog instead of the group's item list.
				if(group != null){
					if(enableItemList){
						openItemsListLayoutDialog(group, initialLetter, true);
					}
					else {
						openItemsGridLayoutDialog(group, initialLetter, true);
					}
				}
				else {
					openCodeDialog();
				}
			}
		});

		btCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.cancel();
			}

		});

		btAddAndCheck.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(tvQuantity.getText().length() > 0){
					String quantity = tvQuantity.getText().toString().replace(",", ".");
					double quantityValue;
					double quantityItems;

					if(quantity.equals("1/2")){
						quantityValue = 0.5;
						quantityItems = 1.0;
						// The fraction is appended to the item's short description, and the new
						// entry copies that description.
						item.setShortDescription(item.getShortDescription() + " - 1/2");
					}
					else if(quantity.equals("1/3")){
						quantityValue = 0.333;
						quantityItems = 1.0;
						item.setShortDescription(item.getShortDescription() + " - 1/3");
					}
					else if(quantity.equals("1/4")){
						quantityValue = 0.25;
						quantityItems = 1.0;
						item.setShortDescription(item.getShortDescription() + " - 1/4");
					}
					else{
						// A whole count above 10 hands off to addProducts and adds nothing here.
						// The comma has already been replaced in quantity, so "15" is handed off,
						// while "10" and "12,5" are not.
						if(Double.parseDouble(quantity) > 10 && !quantity.contains(".")){
							dialog.cancel();
							addProducts(group, tvQuantity, item, itemVO, initialLetter);
							return;
						}
						quantityValue = Double.parseDouble(tvQuantity.getText().toString().replace(",", "."));
						if(tvQuantity.getText().toString().contains(",")) quantityItems = 1.0;
						else {
							quantityItems = quantityValue;
							quantityValue = (quantityValue < 1) ? quantityItems : 1;
						}
					}

					double price;
					if(!isCombo) {
						price = item.getPrice();
					} else {
						price = 0.0;
					}
					if(!item.isSplitQuantity()) {
						List<RemarkVO> remarkListVO = itemVO.getRemarkList();
						List<RemarkVO> finalRemarkListVO = new ArrayList<>();
						// If no remarks were chosen, the entry gets all of the item's remarks as
						// loaded. Otherwise the list is rebuilt from the database in database
						// order. It keeps only the codes the user holds, takes isIncluded from the
						// user's choice, and takes the other fields from the database.
						if(remarkListVO.size() == 0) {
							List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
							for(Remark remark : remarkList) {
								finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																	remark.getShortDescription(),
																	remark.getFullDescription(),
																	remark.isIncluded(),
																	remark.getPrice(),
																	remark.isDefault()));
							}
						} else {
							List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
							for(Remark remark : remarkList) {
								for(RemarkVO remarkVO: remarkListVO) {
									if(remark.getCode() == remarkVO.getCode()) {
										finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																			remark.getShortDescription(),
																			remark.getFullDescription(),
																			remarkVO.isIncluded(),
																			remark.getPrice(),
																			remark.isDefault()));
										break;
									}
								}
							}
						}
						tvNothingItem.setVisibility(View.INVISIBLE);
						String tokenVO = itemVO.getTokenCombo();
						for(ItemVO itemVOQuestions : selectedItemsList) {
							if(itemVOQuestions.isDependencyCombo() && tokenVO == itemVOQuestions.getTokenCombo()) {
								itemVOQuestions.setQuantity(quantityItems);
							}
						}
						selectedItemsList.add(new ItemVO(item.getCode(),
								item.getShortDescription(),
								item.getFullDescription(),
								price,
								finalRemarkListVO,
								itemVO.getRemarkDescription(),
								item.getIconCode(),
								quantityItems,
								item.getCodeFind(),
								itemVO.getRemarkPrice(),
								itemVO.isComposition(),
								itemVO.getCompositionQuantity(),
								itemVO.isSplitQuantity(),
								item.getIsGroupCaster(),
								item.getIdGroupCaster(),
								item.getProductQuestionList(),
								itemVO.isCombo(),
								itemVO.isDependencyCombo(),
								itemVO.getTokenCombo()));
					} else {
						// A fresh remark list is built for each entry, so split entries do not
						// share one list instance.
						for(int i=0; i<quantityItems; i++){
							List<RemarkVO> remarkListVO = itemVO.getRemarkList();
							List<RemarkVO> finalRemarkListVO = new ArrayList<>();
							if(remarkListVO.size() == 0) {
								List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
								for(Remark remark : remarkList) {
									finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																		remark.getShortDescription(),
																		remark.getFullDescription(),
																		remark.isIncluded(),
																		remark.getPrice(),
																		remark.isDefault()));
								}
							} else {
								List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
								for(Remark remark : remarkList) {
									for(RemarkVO remarkVO: remarkListVO) {
										if(remark.getCode() == remarkVO.getCode()) {
											finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																				remark.getShortDescription(),
																				remark.getFullDescription(),
																				remarkVO.isIncluded(),
																				remark.getPrice(),
																				remark.isDefault()));
											break;
										}
									}
								}
							}
							tvNothingItem.setVisibility(View.INVISIBLE);
							String tokenVO = itemVO.getTokenCombo();
							for(ItemVO itemVOQuestions : selectedItemsList) {
								if(itemVOQuestions.isDependencyCombo() && tokenVO == itemVOQuestions.getTokenCombo()) {
									itemVOQuestions.setQuantity(quantityItems);
								}
							}
							selectedItemsList.add(new ItemVO(item.getCode(),
									item.getShortDescription(),
									item.getFullDescription(),
									price,
									finalRemarkListVO,
									itemVO.getRemarkDescription(),
									item.getIconCode(),
									quantityValue,
									item.getCodeFind(),
									itemVO.getRemarkPrice(),
									itemVO.isComposition(),
									itemVO.getCompositionQuantity(),
									itemVO.isSplitQuantity(),
									item.getIsGroupCaster(),
									item.getIdGroupCaster(),
									item.getProductQuestionList(),
									itemVO.isCombo(),
									itemVO.isDependencyCombo(),
									itemVO.getTokenCombo()));
						}
					}
					dialog.cancel();
					itemListAdpter.notifyDataSetChanged();
					// With direct send off, adding returns to the group list or grid. With it on,
					// the dialog just closes.
					if(!enableDirectSend){
						if(enableGroupList){
							openGroupsListLayoutDialog();
						}
						else {
							openGroupsGridLayoutDialog();
						}
					}
				}
			}
		});

		btAddAndContinueToGroups.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(tvQuantity.getText().length() > 0){
					String quantity = tvQuantity.getText().toString().replace(",", ".");
					double quantityValue;
					double quantityItems;

					if(quantity.equals("1/2")){
						quantityValue = 0.5;
						quantityItems = 1.0;
						item.setShortDescription(item.getShortDescription() + " - 1/2");
					}
					else if(quantity.equals("1/3")){
						quantityValue = 0.333;
						quantityItems = 1.0;
						item.setShortDescription(item.getShortDescription() + " - 1/3");
					}
					else if(quantity.equals("1/4")){
						quantityValue = 0.25;
						quantityItems = 1.0;
						item.setShortDescription(item.getShortDescription() + " - 1/4");
					}
					else{
						if(Double.parseDouble(quantity) > 10 && !quantity.contains(".")){
							dialog.cancel();
							addProducts(group, tvQuantity, item, itemVO, initialLetter);
							return;
						}
						quantityValue = Double.parseDouble(tvQuantity.getText().toString().replace(",", "."));
						if(tvQuantity.getText().toString().contains(",")) quantityItems = 1.0;
						else {
							quantityItems = quantityValue;
							// Unlike the send path, a whole-number entry here always gets
							// quantityValue 1, even for "0.5", which yields 0.5 units of value 1.
							quantityValue = 1;
						}
					}

					double price;
					if(!isCombo) {
						price = item.getPrice();
					} else {
						price = 0.0;
						// A combo that already holds all its items must be sent first
						int totalItems = 0;
						for (int i=1; i<selectedItemsList.size(); i++) {
							totalItems+=selectedItemsList.get(i).getQuantity();
						}
						final ItemVO combo = selectedItemsList.get(0);
						// Here the count starts at 0, so the block applies only once the items
						// already added equal the composition quantity, for example 4 of 4. In
						// that case nothing is added.
						if (totalItems == combo.getCompositionQuantity()) {
							Toast.makeText(getApplicationContext(), "Por favor, envie os itens do pedido atual antes de continuar. ", Toast.LENGTH_LONG).show();
							dialog.cancel();
							itemListAdpter.notifyDataSetChanged();
							return;
						}
					}

					if(!item.isSplitQuantity()) {
						List<RemarkVO> remarkListVO = itemVO.getRemarkList();
						List<RemarkVO> finalRemarkListVO = new ArrayList<>();
						if(remarkListVO.size() == 0) {
							List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
							for(Remark remark : remarkList) {
								finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																	remark.getShortDescription(),
																	remark.getFullDescription(),
																	remark.isIncluded(),
																	remark.getPrice(),
																	remark.isDefault()));
							}
						} else {
							List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
							for(Remark remark : remarkList) {
								for(RemarkVO remarkVO: remarkListVO) {
									if(remark.getCode() == remarkVO.getCode()) {
										finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																			remark.getShortDescription(),
																			remark.getFullDescription(),
																			remarkVO.isIncluded(),
																			remark.getPrice(),
																			remark.isDefault()));
										break;
									}
								}
							}
						}
						tvNothingItem.setVisibility(View.INVISIBLE);
						String tokenVO = itemVO.getTokenCombo();
						for(ItemVO itemVOQuestions : selectedItemsList) {
							if(itemVOQuestions.isDependencyCombo() && tokenVO == itemVOQuestions.getTokenCombo()) {
								itemVOQuestions.setQuantity(quantityItems);
							}
						}
						selectedItemsList.add(new ItemVO(item.getCode(),
								item.getShortDescription(),
								item.getFullDescription(),
								price,
								finalRemarkListVO,
								itemVO.getRemarkDescription(),
								item.getIconCode(),
								quantityItems,
								item.getCodeFind(),
								itemVO.getRemarkPrice(),
								itemVO.isComposition(),
								itemVO.getCompositionQuantity(),
								itemVO.isSplitQuantity(),
								item.getIsGroupCaster(),
								item.getIdGroupCaster(),
								item.getProductQuestionList(),
								itemVO.isCombo(),
								itemVO.isDependencyCombo(),
								itemVO.getTokenCombo()));
					} else {
						for(int i=0; i<quantityItems; i++){
							List<RemarkVO> remarkListVO = itemVO.getRemarkList();
							List<RemarkVO> finalRemarkListVO = new ArrayList<>();
							if(remarkListVO.size() == 0) {
								List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
								for(Remark remark : remarkList) {
									finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																		remark.getShortDescription(),
																		remark.getFullDescription(),
																		remark.isIncluded(),
																		remark.getPrice(),
																		remark.isDefault()));
								}
							} else {
								List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
								for(Remark remark : remarkList) {
									for(RemarkVO remarkVO: remarkListVO) {
										if(remark.getCode() == remarkVO.getCode()) {
											finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																				remark.getShortDescription(),
																				remark.getFullDescription(),
																				remarkVO.isIncluded(),
																				remark.getPrice(),
																				remark.isDefault()));
											break;
										}
									}
								}
							}
							tvNothingItem.setVisibility(View.INVISIBLE);
							String tokenVO = itemVO.getTokenCombo();
							for(ItemVO itemVOQuestions : selectedItemsList) {
								if(itemVOQuestions.isDependencyCombo() && tokenVO == itemVOQuestions.getTokenCombo()) {
									itemVOQuestions.setQuantity(quantityItems);
								}
							}
							selectedItemsList.add(new ItemVO(item.getCode(),
									item.getShortDescription(),
									item.getFullDescription(),
									price,
									finalRemarkListVO,
									itemVO.getRemarkDescription(),
									item.getIconCode(),
									quantityValue,
									item.getCodeFind(),
									itemVO.getRemarkPrice(),
									itemVO.isComposition(),
									itemVO.getCompositionQuantity(),
									itemVO.isSplitQuantity(),
									item.getIsGroupCaster(),
									item.getIdGroupCaster(),
									item.getProductQuestionList(),
									itemVO.isCombo(),
									itemVO.isDependencyCombo(),
									itemVO.getTokenCombo()));
						}
					}
					dialog.cancel();
					itemListAdpter.notifyDataSetChanged();
					// Continue returns to where the item was picked: the code dialog if the item
					// came from a code, otherwise the group list or grid.
					if(isFromCode){
						openCodeDialog();
					}
					else if(enableGroupList){
						openGroupsListLayoutDialog();
					}
					else {
						openGroupsGridLayoutDialog();
					}
				}
			}
		});

		btAddAndContinueToItems.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(tvQuantity.getText().length() > 0){
					String quantity = tvQuantity.getText().toString().replace(",", ".");
					double quantityValue;
					double quantityItems;

					if(quantity.equals("1/2")){
						quantityValue = 0.5;
						quantityItems = 1.0;
						item.setShortDescription(item.getShortDescription() + " - 1/2");
					}
					else if(quantity.equals("1/3")){
						quantityValue = 0.333;
						quantityItems = 1.0;
						item.setShortDescription(item.getShortDescription() + " - 1/3");
					}
					else if(quantity.equals("1/4")){
						quantityValue = 0.25;
						quantityItems = 1.0;
						item.setShortDescription(item.getShortDescription() + " - 1/4");
					}
					else{
						if(Double.parseDouble(quantity) > 10 && !quantity.contains(".")){
							dialog.cancel();
							addProducts(group, tvQuantity, item, itemVO, initialLetter);
							return;
						}
						quantityValue = Double.parseDouble(tvQuantity.getText().toString().replace(",", "."));
						if(tvQuantity.getText().toString().contains(",")) quantityItems = 1.0;
						else {
							quantityItems = quantityValue;
							quantityValue = 1;
						}
					}

					double price;
					if(!isCombo) {
						price = item.getPrice();
					} else {
						price = 0.0;
						// A combo that already holds all its items must be sent first
						int totalItems = 0;
						for (int i=1; i<selectedItemsList.size(); i++) {
							totalItems+=selectedItemsList.get(i).getQuantity();
						}
						final ItemVO combo = selectedItemsList.get(0);
						if (totalItems == combo.getCompositionQuantity()) {
							Toast.makeText(getApplicationContext(), "Por favor, envie os itens do pedido atual antes de continuar. ", Toast.LENGTH_LONG).show();
							dialog.cancel();
							itemListAdpter.notifyDataSetChanged();
							return;
						}
					}

					if(!item.isSplitQuantity()) {
						List<RemarkVO> remarkListVO = itemVO.getRemarkList();
						List<RemarkVO> finalRemarkListVO = new ArrayList<>();
						if(remarkListVO.size() == 0) {
							List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
							for(Remark remark : remarkList) {
								finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																	remark.getShortDescription(),
																	remark.getFullDescription(),
																	remark.isIncluded(),
																	remark.getPrice(),
																	remark.isDefault()));
							}
						} else {
							List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
							for(Remark remark : remarkList) {
								for(RemarkVO remarkVO: remarkListVO) {
									if(remark.getCode() == remarkVO.getCode()) {
										finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																			remark.getShortDescription(),
																			remark.getFullDescription(),
																			remarkVO.isIncluded(),
																			remark.getPrice(),
																			remark.isDefault()));
										break;
									}
								}
							}
						}
						tvNothingItem.setVisibility(View.INVISIBLE);
						String tokenVO = itemVO.getTokenCombo();
						for(ItemVO itemVOQuestions : selectedItemsList) {
							if(itemVOQuestions.isDependencyCombo() && tokenVO == itemVOQuestions.getTokenCombo()) {
								itemVOQuestions.setQuantity(quantityItems);
							}
						}
						selectedItemsList.add(new ItemVO(item.getCode(),
								item.getShortDescription(),
								item.getFullDescription(),
								price,
								finalRemarkListVO,
								itemVO.getRemarkDescription(),
								item.getIconCode(),
								quantityItems,
								item.getCodeFind(),
								itemVO.getRemarkPrice(),
								itemVO.isComposition(),
								itemVO.getCompositionQuantity(),
								itemVO.isSplitQuantity(),
								item.getIsGroupCaster(),
								item.getIdGroupCaster(),
								item.getProductQuestionList(),
								itemVO.isCombo(),
								itemVO.isDependencyCombo(),
								itemVO.getTokenCombo()));
					} else {
						for(int i=0; i<quantityItems; i++){
							List<RemarkVO> remarkListVO = itemVO.getRemarkList();
							List<RemarkVO> finalRemarkListVO = new ArrayList<>();
							if(remarkListVO.size() == 0) {
								List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
								for(Remark remark : remarkList) {
									finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																		remark.getShortDescription(),
																		remark.getFullDescription(),
																		remark.isIncluded(),
																		remark.getPrice(),
																		remark.isDefault()));
								}
							} else {
								List<Remark> remarkList = db.findRemarksFromAItemCode(item.getCode());
								for(Remark remark : remarkList) {
									for(RemarkVO remarkVO: remarkListVO) {
										if(remark.getCode() == remarkVO.getCode()) {
											finalRemarkListVO.add(new RemarkVO(remark.getCode(),
																				remark.getShortDescription(),
																				remark.getFullDescription(),
																				remarkVO.isIncluded(),
																				remark.getPrice(),
																				remark.isDefault()));
											break;
										}
									}
								}
							}
							tvNothingItem.setVisibility(View.INVISIBLE);
							String tokenVO = itemVO.getTokenCombo();
							for(ItemVO itemVOQuestions : selectedItemsList) {
								if(itemVOQuestions.isDependencyCombo() && tokenVO == itemVOQuestions.getTokenCombo()) {
									itemVOQuestions.setQuantity(quantityItems);
								}
							}
							selectedItemsList.add(new ItemVO(item.getCode(),
									item.getShortDescription(),
									item.getFullDescription(),
									price,
									finalRemarkListVO,
									itemVO.getRemarkDescription(),
									item.getIconCode(),
									quantityValue,
									item.getCodeFind(),
									itemVO.getRemarkPrice(),
									itemVO.isComposition(),
									itemVO.getCompositionQuantity(),
									itemVO.isSplitQuantity(),
									item.getIsGroupCaster(),
									item.getIdGroupCaster(),
									item.getProductQuestionList(),
									itemVO.isCombo(),
									itemVO.isDependencyCombo(),
									itemVO.getTokenCombo()));
						}
					}
					dialog.cancel();
					itemListAdpter.notifyDataSetChanged();
					if(isFromCode){
						openCodeDialog();
					}
					else if(enableItemList){
						// Continue returns to the same group's item list or grid with the same
						// letter filter.
						openItemsListLayoutDialog(group, initialLetter, hasOnlyOneLetter);
					}
					else {
						openItemsGridLayoutDialog(group, initialLetter, hasOnlyOneLetter);
					}
				}
			}
		});

		// When the item has questions and the first one has answers, the remarks action fires at
		// once, so the dialog opens straight into the questions.
		if(item.getProductQuestionList() != null && item.getProductQuestionList().size() > 0
				&& item.getProductQuestionList().get(0).getQuestionsAnswersVOList().size() > 0) {
			btRemarks.callOnClick();
		}

	}

}
