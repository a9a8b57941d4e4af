package obvitia.br.infoluckmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ScaleXSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import obvitia.br.infoluckmobile.R;
import obvitia.br.infoluckmobile.model.bean.Group;
import obvitia.br.infoluckmobile.model.bean.Item;
import obvitia.br.infoluckmobile.util.TokenUtil;
import obvitia.br.infoluckmobile.vo.ItemVO;
import obvitia.br.infoluckmobile.vo.RemarkVO;
import obvitia.br.infoluckserver.vo.ProductQuestionVO;
import obvitia.br.infoluckserver.vo.QuestionsAnswersVO;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen that builds an order item list. It also walks an item through its product questions, one
 * dialog per question, and renders the grids and lists used on the way.
 */
public class AddItemActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener,
		DialogInterface.OnDismissListener {
	private Integer fontGroupSize;
	private DecimalFormat generalDecimalFormat;
	private List<Group> completeGroupList;
	private List<ItemVO> selectedItemsList;
	private double subtotal = 0;
	private boolean isComposition = false, isCombo = false;
	String modeDisplay = "";
	/**
	 * Count of answers marked included in the question dialog that is open. It is shared by every
	 * step's dialog and is recounted from the answer flags whenever a step opens or a row is
	 * tapped.
	 */
	Integer qtyAnswerSelected = 0;

	/**
	 * Opens the dialog for the question at the given position of the item's product questions.
	 */
	private void openItemQuestionsDialog(final ItemVO itemVO, final Integer positionQuestion) {
		final List<QuestionsAnswersVO> questionsAnswersList = itemVO.getProductQuestionVOList().get(positionQuestion)
				.getQuestionsAnswersVOList();
		// Creating and configuring question dialog
		final Dialog dialog = new Dialog(this);
		// One-based step number, used both for the "Passo x de n" label and as the index of the
		// next question.
		final Integer control = positionQuestion + 1;
		qtyAnswerSelected = 0;

		dialog.setContentView(R.layout.questions_dialog_layout);
		String title = itemVO.getCodeFind() + " " + itemVO.getShortDescription();
		SpannableStringBuilder ssBuilser = new SpannableStringBuilder(title);
		// Squeezes the title to 70% width so long code plus description fits the dialog title.
		ScaleXSpan scaleSpan = new ScaleXSpan(0.7f);
		ssBuilser.setSpan(scaleSpan, 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		dialog.setTitle(ssBuilser);

		dialog.setCancelable(true);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		final TextView tvRemarkDescription = (TextView) dialog.findViewById(R.id.txRemark);
		final TextView tvStepQtdy = (TextView) dialog.findViewById(R.id.txStep);
		final TextView tvQtAnswersMaxMin = (TextView) dialog.findViewById(R.id.tvQtAnswersMaxMin);
		String qtdyAnswers = "Mínimo:" + questionsAnswersList.get(0).getAnswerMin() + "Máximo:"
				+ questionsAnswersList.get(0).getAnswerMax();
		tvQtAnswersMaxMin.setText(qtdyAnswers);
		String step = "Passo " + control + " de " + itemVO.getProductQuestionVOList().size();

		tvStepQtdy.setText(step);
		String description = itemVO.getProductQuestionVOList().get(positionQuestion).getQuestionsAnswersVOList().get(0)
				.getDescription();
		tvRemarkDescription.setText(description);

		Button btOk = (Button) dialog.findViewById(R.id.btGeneric);
		btOk.setText(R.string.label_button_ok);
		// The last step gets CONCLUIR, which triggers the final write-back. Every other step gets
		// PROXIMO.
		if (control == itemVO.getProductQuestionVOList().size()) {
			btOk.setText("CONCLUIR");
		} else {
			btOk.setText("PROXIMO");
		}

		// Answers keep their included flag across dialogs, so reopening a step starts from the
		// earlier count.
		for (QuestionsAnswersVO questionsVO : questionsAnswersList) {
			if (questionsVO.isIncluded()) {
				qtyAnswerSelected++;
			}
		}

		final ListView lvGenList = (ListView) dialog.findViewById(R.id.lvGenList);
		final QuestionListAdapter<QuestionsAnswersVO> questionAnswerListAdapter = new QuestionListAdapter<QuestionsAnswersVO>(
				getApplicationContext(), R.layout.remark_items_list_layout, questionsAnswersList);
		lvGenList.setAdapter(questionAnswerListAdapter);

		lvGenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Recounted from the flags rather than trusted, since the field is shared with
				// other steps.
				qtyAnswerSelected = 0;

				for (QuestionsAnswersVO qVo : questionsAnswersList) {
					if (qVo.isIncluded() == true) {
						qtyAnswerSelected++;
					}
				}

				QuestionsAnswersVO questionAnswer = questionsAnswersList.get(position);
				// At the maximum, only adding is refused. Tapping an included answer still
				// deselects it.
				if (qtyAnswerSelected >= questionsAnswersList.get(0).getAnswerMax() && !questionAnswer.isIncluded()) {
					Toast.makeText(getApplicationContext(), "Selecionado máximo de itens permitido", Toast.LENGTH_LONG)
							.show();
				} else {
					if (questionAnswer.isIncluded()) {
						questionAnswer.setIncluded(false);
						qtyAnswerSelected--;
					} else {
						questionAnswer.setIncluded(true);
						qtyAnswerSelected++;
					}
					questionAnswerListAdapter.notifyDataSetChanged();
				}
			}
		});

		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Limits come from the first answer of this step. Both bounds are inclusive.
				if (qtyAnswerSelected <= questionsAnswersList.get(0).getAnswerMax()
						&& qtyAnswerSelected >= questionsAnswersList.get(0).getAnswerMin()) {

					if (control < itemVO.getProductQuestionVOList().size()) {
						dialog.cancel();
						openItemQuestionsDialog(itemVO, control);
					} else {
						// Generate token
						TokenUtil tokenUtil = new TokenUtil();
						String tokenItemVO = tokenUtil.randomString();

						List<RemarkVO> remarkList = new ArrayList<RemarkVO>();

						// A combo reuses its existing token, so entries added earlier under it can
						// be told apart in selectedItemsList. The list is emptied and refilled in
						// place, so every holder of the same list instance sees the result.
						if (itemVO.isCombo()) {
							tokenItemVO = itemVO.getTokenCombo();
							List<ItemVO> listItemVO = new ArrayList<ItemVO>();

							for (ItemVO itemV : selectedItemsList) {
								if (itemV.getTokenCombo() != tokenItemVO) {
									listItemVO.add(itemV);
								}

							}

							selectedItemsList.removeAll(selectedItemsList);

							if (listItemVO.size() > 0) {
								selectedItemsList.addAll(listItemVO);
							}

						}

						// Walks every step's answers, not only this one, because earlier steps
						// left their choices in the included flags.
						for (ProductQuestionVO productQuestionVO : itemVO.getProductQuestionVOList()) {
							for (QuestionsAnswersVO questionsAnswersVO : productQuestionVO.getQuestionsAnswersVOList()) {
								if (questionsAnswersVO.isIncluded()) {
									/* Verifica se é observação padrão (type=1) ou cadastrada (type=0) */

									if (questionsAnswersVO.getType() == 1 || questionsAnswersVO.getType() == 0) {
										// Type 1 answers become RemarkVO entries. The remark list
										// built here replaces the item's list at the end.
										if (questionsAnswersVO.getType() == 1) {
											RemarkVO remarkVO = new RemarkVO(questionsAnswersVO.getIdRemark(),
													questionsAnswersVO.getRemark(), questionsAnswersVO.getRemark(), true,
													questionsAnswersVO.getPrice(), false);
											remarkList.add(remarkVO);
										}

										// Type 0 answers are appended to the free-text remark, and
										// their price is added to the item price. A description
										// made only of spaces counts as empty. For example, "Bem
										// passado" then "Sem sal" becomes "Bem passado , Sem sal".
										if (questionsAnswersVO.getType() == 0) {
											if (itemVO.getRemarkDescription().replace(" ", "").length() > 0) {
												itemVO.setRemarkDescription(itemVO.getRemarkDescription().concat(" , ")
														+ questionsAnswersVO.getRemark());
											} else {
												itemVO.setRemarkDescription(questionsAnswersVO.getRemark());
											}

											itemVO.setPrice(itemVO.getPrice() + questionsAnswersVO.getPrice());
										}
									}

									/* Adiciona itens quando type == 2 */
									if (questionsAnswersVO.getType() == 2) {

										// Type 2 answers are added as separate items with quantity
										// 1, tied to this item by the shared token. The item is
										// then flagged as a combo.
										itemVO.setTokenCombo(tokenItemVO);
										itemVO.setCombo(true);
										List<RemarkVO> list = new ArrayList<RemarkVO>();
										List<ProductQuestionVO> listQ = new ArrayList<ProductQuestionVO>();
										selectedItemsList
												.add(new ItemVO(questionsAnswersVO.getCode(),
														questionsAnswersVO.getShortDescription(),
														questionsAnswersVO.getFullDescription(),
														questionsAnswersVO.getPrice(), list, "", 0, 1d,
														questionsAnswersVO.getCodeAnswer().toString(), 0.0D, 0L,
														listQ, false, true, tokenItemVO));
									}
								}
							}
						}

						itemVO.setRemarkList(remarkList);

						dialog.cancel();
					}

				} else {
					String tvQty = " item";

					// The plural "itens" is used only when the minimum is above 1.
					if (questionsAnswersList.get(0).getAnswerMin() > 1) {
						tvQty = " itens";
					}

					String msg = "Selecione no mínimo " + questionsAnswersList.get(0).getAnswerMin() + tvQty;
					Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});

		dialog.show();

	}

	/**
	 * This class extends ArrayAdapter(super class) in order to use an specific layout for question answers list. This class renders the new layout.
	 */
	private class QuestionListAdapter<T> extends ArrayAdapter<QuestionsAnswersVO> {
		private int textViewResourceId;
		private TextView tvDescription;
		private CheckBox cbIsSelected;

		public QuestionListAdapter(Context context, int textViewResourceId,
				List<QuestionsAnswersVO> itemList) {
			super(context, textViewResourceId, itemList);
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			QuestionsAnswersVO question = getItem(position);
			LinearLayout rowView;

			if (convertView == null) {
				rowView = new LinearLayout(getContext());

				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
				vi.inflate(textViewResourceId, rowView, true);
			} else {
				rowView = (LinearLayout) convertView;
			}

			tvDescription = (TextView) rowView.findViewById(R.id.tvDescription);
			cbIsSelected = (CheckBox) rowView.findViewById(R.id.cbIsSelected);

			tvDescription.setText(question.getRemark());

			// Set on every bind, so a recycled row never keeps another answer's checkbox state.
			cbIsSelected.setChecked(question.isIncluded());

			return (rowView);
		}
	}

	/**
	 * This class extends BaseAdapter(super class) in order to use an specific layout for the item grid. This class renders the new layout.
	 */
	private class ItemAdapter extends BaseAdapter {
		private List<Item> completeItemList;

		public ItemAdapter(List<Item> completeItemList) {
			this.completeItemList = completeItemList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.grid_layout_no_image, null);
			} else {
				view = convertView;
			}

			TextView tv = (TextView) view.findViewById(R.id.tvGenericItems);

			// Colors are applied only in dark mode. The match on "dark" ignores case.
			if (modeDisplay.equalsIgnoreCase("dark")) {
				tv.setBackgroundColor(Color.BLACK);
				tv.setTextColor(Color.WHITE);
			}

			tv.setText(completeItemList.get(position).getShortDescription());

			return (view);
		}

		@Override
		public int getCount() {
			return (completeItemList.size());
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}

	/**
	 * This class extends BaseAdapter(super class) in order to use an specific layout for the group grid. This class renders the new layout.
	 */
	private class GroupAdapter extends BaseAdapter {
		private List<Group> completeGroupList;

		public GroupAdapter(List<Group> completeGroupList) {
			this.completeGroupList = completeGroupList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.grid_layout_no_image, null);
			} else {
				view = convertView;
			}

			TextView tv = (TextView) view.findViewById(R.id.tvGenericItems);

			if (modeDisplay.equalsIgnoreCase("dark")) {
				tv.setBackgroundColor(Color.BLACK);
				tv.setTextColor(Color.WHITE);
			}

			tv.setText(completeGroupList.get(position).getShortDescription().trim());

			return (view);
		}

		@Override
		public int getCount() {
			return (completeGroupList.size());
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}

	/**
	 * This class extends ArrayAdapter(super class) in order to use an specific layout for remarks list. This class renders the new layout.
	 */
	private class RemarksListAdapter<T> extends ArrayAdapter<RemarkVO> {
		private int textViewResourceId;
		private TextView tvDescription;
		private CheckBox cbIsSelected;

		public RemarksListAdapter(Context context, int textViewResourceId,
				List<RemarkVO> itemList) {
			super(context, textViewResourceId, itemList);
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RemarkVO remark = getItem(position);
			LinearLayout rowView;

			if (convertView == null) {
				rowView = new LinearLayout(getContext());

				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
				vi.inflate(textViewResourceId, rowView, true);
			} else {
				rowView = (LinearLayout) convertView;
			}

			tvDescription = (TextView) rowView.findViewById(R.id.tvDescription);
			cbIsSelected = (CheckBox) rowView.findViewById(R.id.cbIsSelected);

			tvDescription.setText(remark.getFullDescription());

			cbIsSelected.setChecked(remark.isIncluded());

			return (rowView);
		}
	}

	/**
	 * This class extends ArrayAdapter(super class) in order to use an specific layout for products list. This class renders the new layout.
	 */
	private class ItemListAdapter<T> extends ArrayAdapter<ItemVO> {
		private int textViewResourceId;
		private TextView tvDescription, tvRemarksDescription, tvPrice;
		private LinearLayout llRowContainer;

		public ItemListAdapter(Context context, int textViewResourceId,
				List<ItemVO> itemList) {
			super(context, textViewResourceId, itemList);
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				subtotal = 0;
			}

			ItemVO itemVO = getItem(position);
			LinearLayout rowView;

			if (convertView == null) {
				rowView = new LinearLayout(getContext());

				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
				vi.inflate(textViewResourceId, rowView, true);
			} else {
				rowView = (LinearLayout) convertView;
			}

			llRowContainer = (LinearLayout) rowView.findViewById(R.id.llRowContainer);
			tvRemarksDescription = (TextView) rowView.findViewById(R.id.tvRemarksDescription);
			tvDescription = (TextView) rowView.findViewById(R.id.tvDescription);

			// Quantity is cast to int for display. 2.0 shows "(2)", and 2.5 also shows "(2)".
			if (itemVO.getQuantity() > 1) {
				tvDescription.setText(itemVO.getCodeFind() + " - " + itemVO.getShortDescription() + " ("
						+ (int) itemVO.getQuantity() + ")");
			} else {
				tvDescription.setText(itemVO.getCodeFind() + " - " + itemVO.getShortDescription());
			}

			tvPrice = (TextView) rowView.findViewById(R.id.tvPrice);

			// A zero-priced row inside a composition or combo shows its quantity, for example "3
			// und.", instead of a price.
			if (itemVO.getPrice() == 0.00 && (isComposition || isCombo)) {
				tvPrice.setText((int) itemVO.getQuantity() + " und.");
			} else if (itemVO.getPrice() == 0.00) {
				tvPrice.setText("0,00");
			} else {
				// A decimal point from the formatter is swapped for a comma. For example, "12.50"
				// shows as "12,50".
				tvPrice.setText(generalDecimalFormat.format(calculateItemPrice(itemVO)).replace(".", ","));
			}

			// Both branches set every color, so a recycled row does not keep the other branch's
			// colors.
			if (itemVO.isComposition()) {
				llRowContainer.setBackgroundColor(Color.YELLOW);
				tvRemarksDescription.setTextColor(Color.BLACK);
				tvDescription.setTextColor(Color.BLACK);
				tvPrice.setTextColor(Color.BLACK);
			} else {
				llRowContainer.setBackgroundResource(R.color.bg_gradient_element_list);
				tvRemarksDescription.setTextColor(Color.WHITE);
				tvDescription.setTextColor(Color.WHITE);
				tvPrice.setTextColor(Color.WHITE);
			}

			List<RemarkVO> remarkList = itemVO.getRemarkList();
			String remarksDescription = "";

			// A default remark left out prints "S/ name". A non-default remark that was added
			// prints "C/ name". Entries are joined with ", ", for example "S/ Cebola, C/ Bacon".
			if (remarkList != null) {
				for (int i = 0; i < remarkList.size(); i++) {
					if (itemVO.getRemarkList().get(i).isDefault() && !itemVO.getRemarkList().get(i).isIncluded()) {
						remarksDescription = remarksDescription + "S/ "
								+ itemVO.getRemarkList().get(i).getFullDescription() + ", ";
					}

					if (!itemVO.getRemarkList().get(i).isDefault() && itemVO.getRemarkList().get(i).isIncluded()) {
						remarksDescription = remarksDescription + "C/ "
								+ itemVO.getRemarkList().get(i).getFullDescription() + ", ";
					}
				}
			}

			if (remarksDescription.endsWith(", ")) {
				remarksDescription = remarksDescription.substring(0, remarksDescription.length() - 2);
			}

			// The free-text remark goes last, with its price in parentheses. It is preceded by ",
			// " only when other remarks came before it.
			if (itemVO.getRemarkDescription() != null && itemVO.getRemarkDescription().length() > 0) {
				if (remarksDescription.length() > 0) {
					remarksDescription = remarksDescription + ", " + itemVO.getRemarkDescription() + "("
							+ generalDecimalFormat.format(itemVO.getRemarkPrice()) + ")";
				} else {
					remarksDescription = remarksDescription + itemVO.getRemarkDescription() + "("
							+ generalDecimalFormat.format(itemVO.getRemarkPrice()) + ")";
				}
			}

			tvRemarksDescription.setText(remarksDescription);

			return (rowView);
		}
	}

	/**
	 * This class extends BaseAdapter(super class) in order to use an specific ImageAdapter for image grids. This class renders the new layout.
	 */
	private class ImageAdapter extends BaseAdapter {
		private List<String> iconResourceList;
		private List<Integer> itemIdList;
		private List<String> itemNameList;

		public ImageAdapter(List<String> iconResourceList, List<String> itemNameList, List<Integer> itemIdList) {
			this.iconResourceList = iconResourceList;
			this.itemNameList = itemNameList;
			this.itemIdList = itemIdList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.grid_content_layout, null);
			} else {
				view = convertView;
			}

			TextView tv = (TextView) view.findViewById(R.id.tvGenericDescription);
			tv.setText(itemNameList.get(position));

			// fontGroupSize is unboxed here, so it must be set before the grid is drawn.
			tv.setTextSize(fontGroupSize);

			ImageView iv = (ImageView) view.findViewById(R.id.icon_image);

			// A negative id shows the bookmark drawable. Otherwise the icon is decoded from the
			// file path, and a file that cannot be decoded leaves the image empty.
			if (itemIdList.get(position) < 0) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.bookmark));
			} else {
				iv.setImageBitmap(BitmapFactory.decodeFile(iconResourceList.get(position)));
			}

			return (view);
		}

		@Override
		public int getCount() {
			return (iconResourceList.size());
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}
}
