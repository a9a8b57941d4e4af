/*
 * Keeps a local SQLite copy of a product catalog: groups, items, remarks, item compositions, and
 * per-item questions with their answers. populateDatabase opens a writable database into the
 * shared db field, empties every table through clear, then inserts each group with its items,
 * group links, questions, remarks and composition rows before closing it. The insert methods and
 * clear all write through that db field, so they work only while populateDatabase or
 * populateDatabaseItemsRemak has it open. The find methods each open a readable database, map
 * cursor columns by position onto beans, and attach each item's questions through
 * findProductsQuestions, which loads each question's answers through questionsAnswersVOList.
 */
package obvitia.br.infoluckmobile.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import obvitia.br.infoluckmobile.model.bean.Group;
import obvitia.br.infoluckmobile.model.bean.Item;
import obvitia.br.infoluckmobile.model.bean.Remark;
import obvitia.br.infoluckmobile.vo.GroupVO;
import obvitia.br.infoluckmobile.vo.ItemVO;
import obvitia.br.infoluckmobile.vo.RemarkVO;
import obvitia.br.infoluckserver.vo.ProductQuestionVO;
import obvitia.br.infoluckserver.vo.QuestionsAnswersVO;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Silences the lint warning for toUpperCase() calls made without a Locale, which are used on the
 * CODE_FIND values when storing and looking up items.
 */
@SuppressLint("DefaultLocale")
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * File name of the database; SQLiteOpenHelper opens this file, so a different name gives an
	 * empty database that onCreate then builds.
	 */
	private static final String DATABASE_NAME = "OBVITIA56.DB";
    /**
     * When an installed database has a lower version, SQLiteOpenHelper calls onUpgrade, which
     * drops and rebuilds every table and so loses the stored catalog until the next
     * populateDatabase.
     */
    private static final int DATABASE_VERSION = 2;

	// Group table
	protected static final String TABLE_NAME_GROUP = "GROUP_";
	protected static final String CODE_COLUMN_GROUP = "CODE";
	protected static final String SHORT_DESCRIPTION_COLUMN_GROUP = "SHORT_DESCRIPTION";
	protected static final String FULL_DESCRIPTION_COLUMN_GROUP = "FULL_DESCRIPTION";
	/**
	 * Stored as 1 or 0; findAllGroups turns it back into a boolean by comparing with 1.
	 */
	protected static final String CASTER_COLUMN_GROUP = "CASTER";
	
	// Item Table
	protected static final String TABLE_NAME_ITEM = "ITEM";
	protected static final String CODE_COLUMN_ITEM = "CODE";
	protected static final String CODE_FIND_COLUMN_ITEM = "CODE_FIND";
	protected static final String SHORT_DESCRIPTION_COLUMN_ITEM = "SHORT_DESCRIPTION";
	protected static final String FULL_DESCRIPTION_COLUMN_ITEM = "FULL_DESCRIPTION";
	protected static final String PRICE_COLUMN_ITEM = "PRICE";
	protected static final String ICON_CODE_COLUMN_ITEM = "ICON_CODE";
	protected static final String IS_HALF_COLUMN_ITEM = "IS_HALF_CODE";
	protected static final String IS_COMPOSITION_COLUMN_ITEM = "IS_COMPOSITION_CODE";
	protected static final String COMPOSITION_QUANTITY_COLUMN_ITEM = "COMPOSITION_QUANTITY_CODE";
	protected static final String IS_SPLIT_QUANTITY_COLUMN_ITEM = "IS_SPLIT_QUANTITY_CODE";
	protected static final String IS_GROUP_CASTER_COLUMN_ITEM = "IS_GROUP_CASTER";
	/**
	 * Group code used instead of the GROUP_ITEM link when findItemsFromAGroupCodeAndInitialLetter
	 * is called with caster set to true.
	 */
	protected static final String CODE_GROUP_CASTER_COLUMN_ITEM = "CODE_GROUP_CASTER";
	protected static final String IS_FRACTION_COLUMN_ITEM = "IS_FRACTION";
	
	// Remark table
	protected static final String TABLE_NAME_REMARK = "REMARK";
	protected static final String CODE_COLUMN_REMARK = "CODE";
	protected static final String SHORT_DESCRIPTION_COLUMN_REMARK = "SHORT_DESCRIPTION";
	protected static final String FULL_DESCRIPTION_COLUMN_REMARK = "FULL_DESCRIPTION";

	// Group_Item table
	protected static final String TABLE_NAME_GROUP_ITEM = "GROUP_ITEM";
	protected static final String CODE_GROUP_COLUMN_GROUP_ITEM = "CODE_GROUP";
	protected static final String CODE_ITEM_COLUMN_GROUP_ITEM = "CODE_ITEM";
	
	// Item_Remark table
	protected static final String TABLE_NAME_ITEM_REMARK = "ITEM_REMARK";
	protected static final String CODE_ITEM_COLUMN_ITEM_REMARK = "CODE_ITEM";
	protected static final String CODE_REMARK_COLUMN_ITEM_REMARK = "CODE_REMARK";
	protected static final String PRICE_COLUMN_ITEM_REMARK = "PRICE";
	protected static final String IS_INCLUDED_COLUMN_ITEM_REMARK = "IS_INCLUDED";
	protected static final String IS_DEFAULT_COLUMN_ITEM_REMARK = "IS_DEFAULT";
	
	// Item_Composition
	protected static final String TABLE_NAME_ITEM_COMPOSITION = "ITEM_COMPOSITION";
	protected static final String CODE_ITEM_COLUMN_ITEM_COMPOSITION = "CODE_ITEM";
	protected static final String CODE_ITEM_COMPOSITION_COLUMN_ITEM_COMPOSITION = "CODE_ITEM_COMPOSITION";
	protected static final String QUANTITY_COLUMN_ITEM_COMPOSITION = "QUANTITY";
	
	// Perguntas e respostas 
	
	protected static final String TABLE_PRODUCT_QUESTION = "PRODUCT_QUESTION";
	/**
	 * Auto-increment key of PRODUCT_QUESTION; insertProductQuestion never sets it, so SQLite
	 * assigns a new value for every row and a repeated question is stored again instead of being
	 * rejected.
	 */
	protected static final String ITEM_ID_QUESTION_ANSWER = "ID_PRODUCT_ANSWER";
	
	/**
	 * Question id column present in both PRODUCT_QUESTION and QUESTIONS_ANSWERS;
	 * questionsAnswersVOList finds a question's answers by matching this column.
	 */
	protected static final String ITEM_PRODUCT_QUESTION = "ID_QUESTION";
	/**
	 * Sort key for an item's questions in findProductsQuestions.
	 */
	protected static final String ITEM_ORDER = "QUESTION_ORDER";
	
	
	protected static final String TABLE_QUESTIONS_ANSWERS = "QUESTIONS_ANSWERS";
	protected static final String ITEM_ANSWER_ID = "ID_ANSWER";
	/**
	 * The string is the column name used in the schema; onCreate is the only place tables are
	 * built, so a change here reaches an installed database only through onUpgrade.
	 */
	protected static final String ITEM_ANSWER_DESCRIPTION = "DESCRIPRION";
	protected static final String ITEM_ANSWER_REMARK = "REMARK";
	protected static final String ITEM_ANSWER_MIN = "ANSWER_MIN";
	protected static final String ITEM_ANSWER_MAX = "ANSWER_MAX";
	protected static final String ITEM_ANSWER_TYPE = "TYPE";
	protected static final String ITEM_ANSWER_CODE_REMARK = "ANSWER_CODE_REMARK";
	protected static final String ITEM_ANSWER_CODE = "ANSWER_CODE";
	protected static final String ITEM_ANSWER_PRICE = "ANSWER_PRICE";
	
	/**
	 * Product code column of QUESTIONS_ANSWERS, filled from the answer object's code.
	 */
	protected static final String ITEM_CODE_PRODUCT = "CODE_PRODUCT";
	
	
	
	/**
	 * Writable handle set by populateDatabase and populateDatabaseItemsRemak and used by every
	 * insert method and by clear; each find method declares its own local db, which shadows this
	 * field.
	 */
	private SQLiteDatabase db;

	/**
	 * Opens nothing; the file is opened on the first getReadableDatabase or getWritableDatabase
	 * call, and that call runs onCreate or onUpgrade when needed.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION); 
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The code tables declare CODE as INTEGER PRIMARY KEY, so a second row with the same code
		// makes insertOrThrow raise SQLiteConstraintException; the link tables below declare no
		// key and accept repeated rows.
		db.execSQL("CREATE TABLE " + TABLE_NAME_GROUP + " (" + CODE_COLUMN_GROUP + " INTEGER PRIMARY KEY, " + SHORT_DESCRIPTION_COLUMN_GROUP + " TEXT, " + FULL_DESCRIPTION_COLUMN_GROUP + " TEXT, " + CASTER_COLUMN_GROUP + " INTEGER );");
	    // Flags are stored as INTEGER 0/1 and prices as FLOAT; the read queries name their
	    // columns, so this column order does not affect the cursor indices.
	    db.execSQL("CREATE TABLE " + TABLE_NAME_ITEM + " ("+ CODE_COLUMN_ITEM + " INTEGER PRIMARY KEY, " + CODE_FIND_COLUMN_ITEM + " TEXT, " + SHORT_DESCRIPTION_COLUMN_ITEM + " TEXT, " 
	        + FULL_DESCRIPTION_COLUMN_ITEM + " TEXT, " + PRICE_COLUMN_ITEM + " FLOAT, " + ICON_CODE_COLUMN_ITEM + " INTEGER, " 
	        + IS_HALF_COLUMN_ITEM + " INTEGER, " + IS_COMPOSITION_COLUMN_ITEM + " INTEGER, " + COMPOSITION_QUANTITY_COLUMN_ITEM + " INTEGER, " 
	        + IS_SPLIT_QUANTITY_COLUMN_ITEM + " INTEGER, " + CODE_GROUP_CASTER_COLUMN_ITEM + " INTEGER, " + IS_GROUP_CASTER_COLUMN_ITEM + " INTEGER, " + IS_FRACTION_COLUMN_ITEM + " INTEGER );");
	    db.execSQL("CREATE TABLE " + TABLE_NAME_REMARK + " (" + CODE_COLUMN_REMARK + " INTEGER PRIMARY KEY, " + SHORT_DESCRIPTION_COLUMN_REMARK + " TEXT, " + FULL_DESCRIPTION_COLUMN_REMARK + " TEXT);");

		// Many-to-many link between groups and items; SQLite checks the FOREIGN KEY clauses only
		// when foreign key enforcement is enabled on the connection.
		db.execSQL("CREATE TABLE " + TABLE_NAME_GROUP_ITEM + " (" + CODE_GROUP_COLUMN_GROUP_ITEM + " INTEGER, " + CODE_ITEM_COLUMN_GROUP_ITEM + " INTEGER, "
				+ "FOREIGN KEY(" + CODE_GROUP_COLUMN_GROUP_ITEM + ") REFERENCES " + TABLE_NAME_GROUP + "(" + CODE_COLUMN_GROUP +"), " 
				+ "FOREIGN KEY(" + CODE_ITEM_COLUMN_GROUP_ITEM + ") REFERENCES " + TABLE_NAME_ITEM + "(" + CODE_COLUMN_ITEM + "));");

		// Holds the per-item price and the included/default flags of a remark, so one REMARK row
		// can carry different values for each item.
		db.execSQL("CREATE TABLE " + TABLE_NAME_ITEM_REMARK + " (" + CODE_ITEM_COLUMN_ITEM_REMARK + " INTEGER, " + CODE_REMARK_COLUMN_ITEM_REMARK + " INTEGER, " + PRICE_COLUMN_ITEM_REMARK + " FLOAT, " + IS_INCLUDED_COLUMN_ITEM_REMARK + " INTEGER, " + IS_DEFAULT_COLUMN_ITEM_REMARK + " INTEGER, "
			+ "FOREIGN KEY(" + CODE_ITEM_COLUMN_ITEM_REMARK + ") REFERENCES " + TABLE_NAME_ITEM + "(" + CODE_COLUMN_ITEM +"), " 
			+ "FOREIGN KEY(" + CODE_REMARK_COLUMN_ITEM_REMARK + ") REFERENCES " + TABLE_NAME_REMARK + "(" + CODE_COLUMN_REMARK +"));");

		// Both columns point to ITEM: CODE_ITEM is the parent item and CODE_ITEM_COMPOSITION a
		// component of it, with QUANTITY telling how many of that component go into the parent.
		db.execSQL("CREATE TABLE " + TABLE_NAME_ITEM_COMPOSITION + " (" + CODE_ITEM_COLUMN_ITEM_COMPOSITION + " INTEGER, " + CODE_ITEM_COMPOSITION_COLUMN_ITEM_COMPOSITION + " INTEGER, " + QUANTITY_COLUMN_ITEM_COMPOSITION + " INTEGER, "
			+ "FOREIGN KEY(" + CODE_ITEM_COLUMN_ITEM_COMPOSITION + ") REFERENCES " + TABLE_NAME_ITEM + "(" + CODE_COLUMN_ITEM +"), " 
			+ "FOREIGN KEY(" + CODE_ITEM_COMPOSITION_COLUMN_ITEM_COMPOSITION + ") REFERENCES " + TABLE_NAME_ITEM + "(" + CODE_COLUMN_ITEM + "));");

		
		// Links a question id to an item code, stored in a column named CODE, together with the
		// position of the question.
		db.execSQL("CREATE TABLE " + TABLE_PRODUCT_QUESTION + " (" + ITEM_ID_QUESTION_ANSWER + " INTEGER PRIMARY KEY AUTOINCREMENT," +
							        ITEM_PRODUCT_QUESTION + " INTEGER, " + 
							        CODE_COLUMN_ITEM + " INTEGER, " + 
							        ITEM_ORDER + " INTEGER" + 	 
							      " );");
		
		// One row per answer, keyed by answer id; the remark code and descriptions are copied into
		// each answer row, so reading them needs no join with REMARK.
		db.execSQL("CREATE TABLE " + TABLE_QUESTIONS_ANSWERS + " (" + ITEM_ANSWER_ID + " INTEGER PRIMARY KEY, " +
						        ITEM_PRODUCT_QUESTION + " INTEGER, " + 
						        ITEM_ANSWER_DESCRIPTION + " TEXT, " + 
						        ITEM_ANSWER_REMARK + " TEXT, " + 
						        ITEM_ANSWER_MIN + " INTEGER, " + 
						        ITEM_ANSWER_MAX + " INTEGER, " + 
						        ITEM_ANSWER_TYPE + " INTEGER, " + 
						        ITEM_ANSWER_CODE_REMARK + " INTEGER, " + 
						        ITEM_ANSWER_CODE + " INTEGER, " + 
						        CODE_COLUMN_REMARK + " INTEGER, " +
						        ITEM_CODE_PRODUCT + " INTEGER, " + 
						        SHORT_DESCRIPTION_COLUMN_REMARK + " TEXT, " + 
						        FULL_DESCRIPTION_COLUMN_REMARK + " TEXT, " + 
						        ITEM_ANSWER_PRICE + " FLOAT" + 
							");");
		
	}

	 @Override 
     public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
	        // All eight tables are dropped whatever oldVersion and newVersion are, then rebuilt
	        // empty by onCreate.
	        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_GROUP);
	        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ITEM);
	        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_REMARK);
	        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_GROUP_ITEM);
	        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ITEM_REMARK);
	        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ITEM_COMPOSITION);
	        
	        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCT_QUESTION);
	        db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUESTIONS_ANSWERS);
	        
	        onCreate(db);
     }
	
	/**
	 * Has no catch, so a repeated group code raises SQLiteConstraintException out of
	 * populateDatabase; requires db to have been opened by a populate method.
	 */
	public void insertGroup(Group group) {
		ContentValues values = new ContentValues(); 

		values.put(CODE_COLUMN_GROUP, group.getCode());
		values.put(SHORT_DESCRIPTION_COLUMN_GROUP, group.getShortDescription());
		values.put(FULL_DESCRIPTION_COLUMN_GROUP, group.getFullDescription());
		values.put(CASTER_COLUMN_GROUP, group.getCaster() ? 1 : 0);

		db.insertOrThrow(TABLE_NAME_GROUP, null, values);
	}

	/**
	 * A SQLiteConstraintException is logged and ignored, so an item listed under two groups keeps
	 * the row from its first group; for example item 10 in groups 1 and 2 is stored once, while
	 * populateDatabase still adds both GROUP_ITEM links (1,10) and (2,10).
	 */
	public void insertItem(Item item) {
		try {
		ContentValues values = new ContentValues(); 
	
		values.put(CODE_COLUMN_ITEM, item.getCode());
		// Stored upper-cased so findItemFromACode and findGroupFromAItemCode, which upper-case
		// their argument, match whatever case is typed; a null value makes toUpperCase throw
		// NullPointerException, which this catch does not handle.
		values.put(CODE_FIND_COLUMN_ITEM, item.getCodeFind().toUpperCase());
		values.put(SHORT_DESCRIPTION_COLUMN_ITEM, item.getShortDescription());
		values.put(FULL_DESCRIPTION_COLUMN_ITEM, item.getFullDescription());
		values.put(PRICE_COLUMN_ITEM, item.getPrice());
		values.put(ICON_CODE_COLUMN_ITEM, item.getIconCode());
		values.put(IS_HALF_COLUMN_ITEM, item.isHalf());
		values.put(IS_COMPOSITION_COLUMN_ITEM, item.isComposition() ? 1 : 0);
		values.put(COMPOSITION_QUANTITY_COLUMN_ITEM, item.getCompositionQuantity());
		values.put(IS_SPLIT_QUANTITY_COLUMN_ITEM, item.isSplitQuantity() ? 1 : 0);
		
		values.put(CODE_GROUP_CASTER_COLUMN_ITEM, item.getIdGroupCaster());
		values.put(IS_GROUP_CASTER_COLUMN_ITEM, item.getIsGroupCaster() ? 1 : 0);
		values.put(IS_FRACTION_COLUMN_ITEM, item.getIsFraction() ? 1 : 0);
		
		db.insertOrThrow(TABLE_NAME_ITEM, null, values);
		} catch(SQLiteConstraintException e) {
			Log.i("DATABASE", "Register already existing.");
		}
	}
	
	/**
	 * Remarks are shared between items, so the same code arrives once for each item that uses it;
	 * later copies fail the primary key and are logged, keeping the descriptions first stored.
	 */
	public void insertRemark(Remark remark) {
		
		ContentValues values = new ContentValues(); 
	
		values.put(CODE_COLUMN_REMARK, remark.getCode());
		values.put(SHORT_DESCRIPTION_COLUMN_REMARK, remark.getShortDescription());
		values.put(FULL_DESCRIPTION_COLUMN_REMARK, remark.getFullDescription());
		
		try {
			db.insertOrThrow(TABLE_NAME_REMARK, null, values);
			} catch(SQLiteConstraintException e) {
				Log.i("DATABASE", "Register already existing.");
		}
	}
	
	/**
	 * Called right after insertItem even when that insert was skipped as a duplicate, which is how
	 * one item ends up linked to several groups.
	 */
	public void insertGroupItem(long codeGroup, long codeItem) {
		ContentValues values = new ContentValues(); 

		values.put(CODE_GROUP_COLUMN_GROUP_ITEM, codeGroup);
		values.put(CODE_ITEM_COLUMN_GROUP_ITEM, codeItem);

		db.insertOrThrow(TABLE_NAME_GROUP_ITEM, null, values);
	}
	
	/**
	 * ITEM_REMARK has no key or unique column, so calling this twice for the same pair stores two
	 * rows; findRemarksFromAItemCode collapses identical rows with SELECT DISTINCT.
	 */
	public void insertItemRemark(long codeItem, Remark remark) {
		try {
		
			ContentValues values = new ContentValues();
		
			values.put(CODE_ITEM_COLUMN_ITEM_REMARK, codeItem);
			values.put(CODE_REMARK_COLUMN_ITEM_REMARK, remark.getCode());
			values.put(PRICE_COLUMN_ITEM_REMARK, remark.getPrice());
			values.put(IS_INCLUDED_COLUMN_ITEM_REMARK, remark.isIncluded() ? 1 : 0);
			values.put(IS_DEFAULT_COLUMN_ITEM_REMARK, remark.isDefault() ? 1 : 0);
	
			db.insertOrThrow(TABLE_NAME_ITEM_REMARK, null, values);
		
		} catch (SQLiteConstraintException e) {
			Log.i("DATABASE", "Register already existing.");
		}
	}
	
	public void insertItemComposition(long itemCode, long codeItemComposition, int quantity) {
		try {
			ContentValues values = new ContentValues();
		
			// itemCode is the parent item and codeItemComposition the component, matching the join
			// in findItemCompositionsFromCodeItem.
			values.put(CODE_ITEM_COLUMN_ITEM_COMPOSITION, itemCode);
			values.put(CODE_ITEM_COMPOSITION_COLUMN_ITEM_COMPOSITION, codeItemComposition);
			values.put(QUANTITY_COLUMN_ITEM_COMPOSITION, quantity);
			
			db.insertOrThrow(TABLE_NAME_ITEM_COMPOSITION, null, values);
		
		} catch(SQLiteConstraintException e) {
			Log.i("DATABASE", "Register already existing.");
		}
	}
	
	
	/**
	 * Writes one PRODUCT_QUESTION row per question; because the key is generated, an item that
	 * populateDatabase meets under two groups gets each question stored twice, and
	 * findProductsQuestions reads them back with SELECT DISTINCT so the copies collapse.
	 */
	public void insertProductQuestion(List<ProductQuestionVO> productQuestionVOList ) {
		for(ProductQuestionVO questionVO : productQuestionVOList) {
		  ContentValues values = new ContentValues();
		  
		  values.put(ITEM_PRODUCT_QUESTION, questionVO.getIdQuestion());
		  values.put(CODE_COLUMN_ITEM, questionVO.getCode());
		  values.put(ITEM_ORDER, questionVO.getOrder());
		  
		  try {
		   db.insertOrThrow(TABLE_PRODUCT_QUESTION, null, values);
		  } catch (SQLiteConstraintException e) {
		   Log.i("DATABASE", "Register already existing insertProductQuestion.");
		  }
		}
	}

	
	/**
	 * Flattens every question's answer list into QUESTIONS_ANSWERS; the question id written comes
	 * from each answer object, not from the enclosing question.
	 */
	public void insertQuestionsAnswers(List<ProductQuestionVO> productQuestionVOList ) {
		for(int i =0; i < productQuestionVOList.size(); i++) {
			ProductQuestionVO questionVO = productQuestionVOList.get(i);
			// A null answer list on any question throws NullPointerException here;
			// populateDatabase checks only the first question's list before calling.
			for(QuestionsAnswersVO answerVO : questionVO.getQuestionsAnswersVOList()) {
			  ContentValues values = new ContentValues();
			  
			  // Primary key, so an answer id already stored (for example from the same item under
			  // a second group) fails, is logged, and the first row is kept.
			  values.put(ITEM_ANSWER_ID, answerVO.getIdAnswer());
			  values.put(ITEM_PRODUCT_QUESTION, answerVO.getIdQuestion());
			  
			  values.put(ITEM_ANSWER_DESCRIPTION, answerVO.getDescription());
			  values.put(ITEM_ANSWER_REMARK, answerVO.getRemark());
			  values.put(ITEM_ANSWER_MIN, answerVO.getAnswerMin());
			  values.put(ITEM_ANSWER_MAX, answerVO.getAnswerMax());
			  values.put(ITEM_ANSWER_TYPE, answerVO.getType());
			  values.put(ITEM_ANSWER_CODE_REMARK, answerVO.getCodeRemark());
			  values.put(ITEM_ANSWER_CODE, answerVO.getCodeAnswer());
			  values.put(ITEM_ANSWER_PRICE, answerVO.getPrice());
			  
			  // Remark code and descriptions are copied into the answer row so
			  // questionsAnswersVOList can return them from this table alone.
			  values.put(CODE_COLUMN_REMARK, answerVO.getIdRemark());
			  values.put(ITEM_CODE_PRODUCT, answerVO.getCode());
			  values.put(SHORT_DESCRIPTION_COLUMN_REMARK, answerVO.getShortDescription());
			  values.put(FULL_DESCRIPTION_COLUMN_REMARK, answerVO.getFullDescription());
			
				  
			  try {
			   db.insertOrThrow(TABLE_QUESTIONS_ANSWERS, null, values);
			  } catch (SQLiteConstraintException e) {
			   Log.i("DATABASE", "Register already existing insertQuestionsAnswers.");
			  }
			}
		}
	}

	
	/**
	 * Returns groups ordered by short description, keeping a group only when
	 * findAllItemInitialLetters finds at least one item linked to it through GROUP_ITEM; a group
	 * reached only through items' CODE_GROUP_CASTER is not kept by this check.
	 */
	public List<Group> findAllGroups() {
		String[] from = new String[] { CODE_COLUMN_GROUP, SHORT_DESCRIPTION_COLUMN_GROUP, FULL_DESCRIPTION_COLUMN_GROUP, CASTER_COLUMN_GROUP };
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_NAME_GROUP, from, null, null, null, null, SHORT_DESCRIPTION_COLUMN_GROUP);

		List<Group> groupList = new ArrayList<Group>();

		while (cursor.moveToNext()) {
			Group group = new Group();

			group.setCode(cursor.getInt(0));
			group.setShortDescription(cursor.getString(1));
			group.setFullDescription(cursor.getString(2));
			group.setCaster(cursor.getInt(3) == 1 ? true : false);
			
			// Runs one extra query per group; the result is used only as an emptiness test.
			List<String> initialLetterList = findAllItemInitialLetters(group.getCode());
			if(initialLetterList != null && initialLetterList.size() != 0) {
				groupList.add(group);
			}
		}

		db.close();

		return groupList;
	}

	public List<Item> findItemsFromAGroupCodeAndInitialLetter(int codeGroup, String initialLetter, boolean caster) {
		SQLiteDatabase db = this.getReadableDatabase();
		String query = null;
		
		// Normal groups are matched through the GROUP_ITEM link; a caster group is matched on the
		// item's own CODE_GROUP_CASTER column, while the join to GROUP_ITEM still requires the
		// item to be linked to some group.
		String param = "GI." + CODE_GROUP_COLUMN_GROUP_ITEM;
		if(caster) {
			param = "I." + CODE_GROUP_CASTER_COLUMN_ITEM;
		}
		
		// DISTINCT matters in caster mode: an item linked to groups 1 and 2 with CODE_GROUP_CASTER
		// 5 joins twice for codeGroup 5 but is returned once.
		query = "SELECT DISTINCT "
				+ " I." + CODE_COLUMN_ITEM + ", I." + CODE_FIND_COLUMN_ITEM + ", I." + SHORT_DESCRIPTION_COLUMN_ITEM + ", I." 
				+ FULL_DESCRIPTION_COLUMN_ITEM + ", I." + PRICE_COLUMN_ITEM + ", I." + ICON_CODE_COLUMN_ITEM + ", I." 
				+ IS_HALF_COLUMN_ITEM + ", I." 
				+ IS_COMPOSITION_COLUMN_ITEM + ", I." 
				+ COMPOSITION_QUANTITY_COLUMN_ITEM + ", I."
				+ IS_SPLIT_QUANTITY_COLUMN_ITEM + ", I." 
				+ CODE_GROUP_CASTER_COLUMN_ITEM + ", I." 
				+ IS_FRACTION_COLUMN_ITEM +
				" FROM ITEM I, GROUP_ITEM GI WHERE GI.CODE_ITEM = I.CODE AND " + param + " = " + codeGroup + 
					" AND I." + SHORT_DESCRIPTION_COLUMN_ITEM + " LIKE ? " + "ORDER BY SHORT_DESCRIPTION";
					 
		// Prefix match: "P" becomes "P%"; SQLite's LIKE ignores case for ASCII letters by default,
		// and an empty initialLetter gives "%", which matches every description.
		Cursor cursor = db.rawQuery(query, new String[] { initialLetter + "%" });

		List<Item> itemList = new ArrayList<Item>();

		while (cursor.moveToNext()) {
			Item item = new Item();

			item.setCode(cursor.getInt(0));
			item.setCodeFind(cursor.getString(1));
			item.setShortDescription(cursor.getString(2));
			item.setFullDescription(cursor.getString(3));
			item.setPrice(cursor.getDouble(4));
			item.setIconCode(cursor.getInt(5));
			item.setHalf(cursor.getInt(6) == 1 ? true : false);
			item.setComposition(cursor.getInt(7) == 1 ? true : false);
			item.setCompositionQuantity(cursor.getInt(8));
			item.setSplitQuantity(cursor.getInt(9) == 1 ? true : false);
			item.setIdGroupCaster(cursor.getInt(10));
			// IS_GROUP_CASTER is not selected, so the flag is taken from the caster argument;
			// index 11 is IS_FRACTION because the select list holds one column fewer here than in
			// findItemFromACode.
			item.setIsGroupCaster(caster);
			item.setIsFraction(cursor.getInt(11) == 1 ? true : false);
			
			// Each item triggers a question query, and each question an answer query, so a list of
			// n items costs at least n further queries.
			item.setProductQuestionList(findProductsQuestions(cursor.getInt(0)));
			
			itemList.add(item);
		}

		db.close();

		return itemList;
	}
	
	/**
	 * Looks up one item by CODE_FIND, upper-casing the argument to match how insertItem stores it;
	 * returns null when nothing matches, and when several rows match the loop leaves the last one.
	 */
	public Item findItemFromACode(String codeItem) {
		SQLiteDatabase db = this.getReadableDatabase();
		Item item = null;
		String query = "SELECT I." + CODE_COLUMN_ITEM + ", I." + CODE_FIND_COLUMN_ITEM + ", I." + SHORT_DESCRIPTION_COLUMN_ITEM + ", I." 
						+ FULL_DESCRIPTION_COLUMN_ITEM + ", I." + PRICE_COLUMN_ITEM + ", I." + ICON_CODE_COLUMN_ITEM + ", I." 
						+ IS_HALF_COLUMN_ITEM + ", I." 
						+ IS_COMPOSITION_COLUMN_ITEM + ", I." 
						+ COMPOSITION_QUANTITY_COLUMN_ITEM + ", I."
						+ IS_SPLIT_QUANTITY_COLUMN_ITEM + ", I." 
						+ IS_GROUP_CASTER_COLUMN_ITEM + ", I." 
						+ IS_FRACTION_COLUMN_ITEM +	
				 " FROM ITEM I WHERE I." + CODE_FIND_COLUMN_ITEM + " = ?";
		
		Cursor cursor = db.rawQuery(query, new String[] { codeItem.toUpperCase() });

		while (cursor.moveToNext()) {
			item = new Item();
			
			item.setCode(cursor.getInt(0));
			item.setCodeFind(cursor.getString(1));
			item.setShortDescription(cursor.getString(2));
			item.setFullDescription(cursor.getString(3));
			item.setPrice(cursor.getDouble(4));
			item.setIconCode(cursor.getInt(5));
			item.setHalf(cursor.getInt(6) == 1 ? true : false);
			item.setComposition(cursor.getInt(7) == 1 ? true : false);
			item.setCompositionQuantity(cursor.getInt(8));
			item.setSplitQuantity(cursor.getInt(9) == 1 ? true : false);
			// Index 10 here is IS_GROUP_CASTER read from the table; CODE_GROUP_CASTER is not
			// selected, so the item's caster group id is not set by this method.
			item.setIsGroupCaster(cursor.getInt(10) == 1 ? true : false);
			item.setIsFraction(cursor.getInt(11) == 1 ? true : false);
			
			item.setProductQuestionList(findProductsQuestions(cursor.getInt(0)));
		}
		
	db.close();
		
	return item;	
	}

	/**
	 * Returns the short description of a group the item is linked to, or null when the item has no
	 * GROUP_ITEM link; with several linked groups the last cursor row wins, and without ORDER BY
	 * which one that is depends on SQLite.
	 */
	public String findGroupFromAItemCode(String codeItem) {
		SQLiteDatabase db = this.getReadableDatabase();
		Group group = null;

		String query = "SELECT G." + SHORT_DESCRIPTION_COLUMN_GROUP + " " + "FROM GROUP_ G, GROUP_ITEM GI, ITEM I " + "WHERE GI.CODE_ITEM = I.CODE AND " 
		+ "GI.CODE_GROUP =  G.CODE AND I." + CODE_FIND_COLUMN_ITEM + " = ?";
	
		Cursor cursor = db.rawQuery(query, new String[] { codeItem.toUpperCase() });

		while (cursor.moveToNext()) {
			group = new Group();

			group.setShortDescription(cursor.getString(0));
		}

		db.close();

		return group != null ? group.getShortDescription() : null;
	}

	/**
	 * Returns the components of the given parent item, sorted by short description, each carrying
	 * the QUANTITY from ITEM_COMPOSITION.
	 */
	public List<Item> findItemCompositionsFromCodeItem(int codeItem) {
		SQLiteDatabase db = this.getReadableDatabase();
	
		String query = "SELECT I." + CODE_COLUMN_ITEM + ", I." + CODE_FIND_COLUMN_ITEM + ", I." + SHORT_DESCRIPTION_COLUMN_ITEM + ", I." 
						+ FULL_DESCRIPTION_COLUMN_ITEM + ", I." + PRICE_COLUMN_ITEM + ", I." + ICON_CODE_COLUMN_ITEM + ", I." 
						+ IS_HALF_COLUMN_ITEM + ", I." 
						+ IS_COMPOSITION_COLUMN_ITEM + ", I." 
						+ COMPOSITION_QUANTITY_COLUMN_ITEM + ", I."
						+ IS_SPLIT_QUANTITY_COLUMN_ITEM + ", IC."
						+ QUANTITY_COLUMN_ITEM_COMPOSITION + ", I." 
						+ IS_FRACTION_COLUMN_ITEM +	
						" FROM ITEM I, ITEM_COMPOSITION IC WHERE IC." + CODE_ITEM_COMPOSITION_COLUMN_ITEM_COMPOSITION + " = I." + CODE_COLUMN_ITEM +
						" AND IC." + CODE_ITEM_COLUMN_ITEM_COMPOSITION + " = " + codeItem + " ORDER BY I." + SHORT_DESCRIPTION_COLUMN_ITEM;
				 
	
		Cursor cursor = db.rawQuery(query, null);

		List<Item> itemList = new ArrayList<Item>();

		while (cursor.moveToNext()) {
			Item item = new Item();

			item.setCode(cursor.getInt(0));
			item.setCodeFind(cursor.getString(1));
			item.setShortDescription(cursor.getString(2));
			item.setFullDescription(cursor.getString(3));
			item.setPrice(cursor.getDouble(4));
			item.setIconCode(cursor.getInt(5));
			item.setHalf(cursor.getInt(6) == 1 ? true : false);
			item.setComposition(cursor.getInt(7) == 1 ? true : false);
			item.setCompositionQuantity(cursor.getInt(8));
			item.setSplitQuantity(cursor.getInt(9) == 1 ? true : false);
			// Index 10 is IC.QUANTITY in this query, not a flag as in the other item queries.
			item.setQuantity(cursor.getInt(10));
			item.setIsFraction(cursor.getInt(11) == 1 ? true : false);
	
			item.setProductQuestionList(findProductsQuestions(cursor.getInt(0)));
			
			itemList.add(item);
		}

		db.close();

		return itemList;
	}

	/**
	 * Returns the distinct first characters of the short descriptions of items linked to the
	 * group; for items "Pizza", "Pasta" and "Bolo" the result is "B", "P".
	 */
	public List<String> findAllItemInitialLetters(int codeGroup) {
		SQLiteDatabase db = this.getReadableDatabase();

		String query = "SELECT DISTINCT SUBSTR(I." + SHORT_DESCRIPTION_COLUMN_ITEM + ", 1, 1) " + "FROM ITEM I, GROUP_ITEM GI" + " WHERE GI.CODE_ITEM = I.CODE AND " +
				       "GI.CODE_GROUP = " + codeGroup + " ORDER BY I." +	 SHORT_DESCRIPTION_COLUMN_ITEM;
					

		Cursor cursor = db.rawQuery(query, null);

		List<String> initialLetterList = new ArrayList<String>();

		while (cursor.moveToNext()) {
			initialLetterList.add(cursor.getString(0));
		}

		db.close();

		return initialLetterList;
	}

	public List<Remark> findRemarksFromAItemCode(int codeItem) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		// Included remarks (IS_INCLUDED = 1) come first, then the rest, each part sorted by full
		// description; DISTINCT merges link rows whose selected values are identical.
		String query = "SELECT DISTINCT "
				+ " R." + CODE_COLUMN_REMARK + ", R." + SHORT_DESCRIPTION_COLUMN_REMARK + ", R." + FULL_DESCRIPTION_COLUMN_REMARK + ", IR." 
				+ PRICE_COLUMN_ITEM_REMARK + ", IR." + IS_INCLUDED_COLUMN_ITEM_REMARK + ", IR." + IS_DEFAULT_COLUMN_ITEM_REMARK +	
				 " FROM REMARK R, ITEM_REMARK IR WHERE IR." + CODE_REMARK_COLUMN_ITEM_REMARK + " = R." + CODE_COLUMN_REMARK +
				 " AND IR." + CODE_ITEM_COLUMN_ITEM_REMARK + " = " + codeItem + " ORDER BY IS_INCLUDED DESC, FULL_DESCRIPTION";
				 
		
		Cursor cursor = db.rawQuery(query, null);

		List<Remark> remarkList = new LinkedList<Remark>();

		while (cursor.moveToNext()) {
			Remark remark = new Remark();

			remark.setCode(cursor.getInt(0));
			remark.setShortDescription(cursor.getString(1));
			remark.setFullDescription(cursor.getString(2));
			remark.setPrice(cursor.getDouble(3));
			remark.setIncluded(cursor.getInt(4) == 1 ? true : false);
			remark.setDefault(cursor.getInt(5) == 1 ? true : false);
			
			remarkList.add(remark);
		}

		db.close();

		return remarkList;
	}

	
/**
 * Returns the item's questions ordered by QUESTION_ORDER, each with its answers loaded; DISTINCT
 * over question id, item code and order merges the repeated rows insertProductQuestion can store.
 */
public List<ProductQuestionVO> findProductsQuestions(Integer codeItem) {
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		// The code is written in double quotes; SQLite treats a double-quoted token that names no
		// column as a string literal, and the INTEGER affinity of CODE converts it for the
		// comparison.
		String query = "SELECT DISTINCT "
				+ " " + ITEM_PRODUCT_QUESTION + ", " + CODE_COLUMN_ITEM + ", " + ITEM_ORDER +
				 " FROM  PRODUCT_QUESTION WHERE " + CODE_COLUMN_ITEM + " = \"" + codeItem + "\" ORDER BY QUESTION_ORDER";
  		
		
		Cursor cursor = db.rawQuery(query, null);

		List<ProductQuestionVO> productQuestionList = new ArrayList<ProductQuestionVO>();
		ProductQuestionVO productQuestion= new ProductQuestionVO();
		
		while (cursor.moveToNext()) {
			productQuestion = new ProductQuestionVO();
	
			productQuestion.setIdQuestion(cursor.getInt(0));
			productQuestion.setCode(cursor.getInt(1));
			productQuestion.setOrder(cursor.getInt(2));
			
			// Loads the answers immediately, so each returned question already holds its full
			// answer list.
			productQuestion.setQuestionsAnswersVOList(questionsAnswersVOList(productQuestion.getIdQuestion()));
			
			productQuestionList.add(productQuestion);
		}

		db.close();

		return productQuestionList;
	}

// Answers of a question
public List<QuestionsAnswersVO> questionsAnswersVOList(Integer idQuestion) {
	
	// Returns every answer stored for the question, in whatever order SQLite yields rows, since
	// the query has no ORDER BY.
	SQLiteDatabase db = this.getReadableDatabase();
	
	String query = "SELECT "  + 
			ITEM_ANSWER_ID + ", " + 
			ITEM_PRODUCT_QUESTION + ", " + 
			ITEM_ANSWER_DESCRIPTION + ", " + 
			ITEM_ANSWER_REMARK + ", " +
			ITEM_ANSWER_MIN + ", " + 
			ITEM_ANSWER_MAX + ", " + 
			ITEM_ANSWER_TYPE + ", " + 
			ITEM_ANSWER_CODE_REMARK + ", " +
			ITEM_ANSWER_CODE + ", " + 
			ITEM_ANSWER_PRICE + ", " +
			CODE_COLUMN_REMARK + ", " +
			ITEM_CODE_PRODUCT + ", " + 
			SHORT_DESCRIPTION_COLUMN_REMARK + ", " + 
			FULL_DESCRIPTION_COLUMN_REMARK +
		  "  FROM  QUESTIONS_ANSWERS WHERE " + ITEM_PRODUCT_QUESTION + " = \"" + idQuestion + "\"";
		  
	
	Cursor cursor = db.rawQuery(query, null);

	List<QuestionsAnswersVO> questionsAnswersVOList = new ArrayList<QuestionsAnswersVO>();
	QuestionsAnswersVO questionsAnswersVO= new QuestionsAnswersVO();
	
	while (cursor.moveToNext()) {
		questionsAnswersVO = new QuestionsAnswersVO();

		questionsAnswersVO.setIdAnswer(cursor.getInt(0));
		questionsAnswersVO.setIdQuestion(cursor.getInt(1));
		questionsAnswersVO.setDescription(cursor.getString(2));
		questionsAnswersVO.setRemark(cursor.getString(3));
		questionsAnswersVO.setAnswerMin(cursor.getInt(4));
		questionsAnswersVO.setAnswerMax(cursor.getInt(5));
		questionsAnswersVO.setType(cursor.getInt(6));
		questionsAnswersVO.setCodeRemark(cursor.getInt(7));
		questionsAnswersVO.setCodeAnswer(cursor.getInt(8));
		// The select list places ANSWER_PRICE at index 9, before the remark columns, even though
		// the table declares it last; indices 10 to 13 are the copied remark fields.
		questionsAnswersVO.setPrice(cursor.getDouble(9));
		
		questionsAnswersVO.setIdRemark(cursor.getInt(10));
		questionsAnswersVO.setCode(cursor.getInt(11));
		questionsAnswersVO.setShortDescription(cursor.getString(12));
		questionsAnswersVO.setFullDescription(cursor.getString(13));
		
		questionsAnswersVOList.add(questionsAnswersVO);
	}

	db.close();

	return questionsAnswersVOList;
}

	/**
	 * Deletes every row from all eight tables through the db field, so db must already be open for
	 * writing; populateDatabase calls it first so each run replaces the whole catalog.
	 */
	public void clear() {
		db.delete(TABLE_NAME_GROUP, null, null);
		db.delete(TABLE_NAME_ITEM, null, null);
		db.delete(TABLE_NAME_REMARK, null, null);
		db.delete(TABLE_NAME_GROUP_ITEM, null, null);
		db.delete(TABLE_NAME_ITEM_REMARK, null, null);
		db.delete(TABLE_NAME_ITEM_COMPOSITION, null, null);
		db.delete(TABLE_PRODUCT_QUESTION, null, null);
		db.delete(TABLE_QUESTIONS_ANSWERS, null, null);
		
	}

	public void populateDatabase(List<GroupVO> groupList) {
		// Sets the shared handle before clear and the insert methods, which all write through it.
		db = this.getWritableDatabase();

		clear();

		for (GroupVO groupVO : groupList) {
			Group group = new Group(groupVO.getCode(), groupVO.getShortDescription(), groupVO.getFullDescription(),
					groupVO.getIsCaster());
			
			// A repeated group code in groupList throws from here; the deletes and inserts done
			// before that point stay, since nothing here runs in a transaction.
			insertGroup(group);
			
			for (ItemVO itemVO : groupVO.getItemList()) {
				Item item = new Item(itemVO.getCode(), itemVO.getShortDescription(), itemVO.getFullDescription(), itemVO .getPrice(), itemVO.getIconCode(), itemVO.getCodeFind(),
						itemVO.isHalf(), itemVO.isComposition(), itemVO.getCompositionQuantity(), itemVO.isSplitQuantity(),itemVO.getIsGroupCaster(), itemVO.getCodeGroupCaster(), itemVO.getIsFraction(),
						itemVO.getProductQuestionVOList());

				insertItem(item);
				insertGroupItem(group.getCode(), item.getCode());
				
				// Questions are stored only when the list is non-empty and its first question has
				// at least one answer; an item whose first question has no answers gets none of
				// its questions stored, even ones that do have answers.
				if((item.getProductQuestionList() != null && item.getProductQuestionList().size() > 0) && 
						(item.getProductQuestionList().get(0).getQuestionsAnswersVOList() != null && item.getProductQuestionList().get(0).getQuestionsAnswersVOList().size() > 0)) {
					insertProductQuestion(item.getProductQuestionList());
					insertQuestionsAnswers(item.getProductQuestionList());
				}

				// Each remark is inserted once into REMARK, with later copies skipped, and linked
				// to this item with its item-specific price and flags.
				for (RemarkVO remarkVO : itemVO.getRemarkList()) {
					Remark remark = new Remark(remarkVO.getCode(), remarkVO.getShortDescription(), remarkVO.getFullDescription(), remarkVO.isIncluded(), remarkVO.getPrice(), remarkVO.isDefault());

					insertRemark(remark);
					insertItemRemark(item.getCode(), remark);
				}

				// Composition insert
				for(Map.Entry<Integer, Integer> entry : itemVO.getCompositionItems().entrySet()) {
					// Map key is the component item code and value its quantity; itemVO.getCode()
					// is the same parent code that was stored for item.
					insertItemComposition(itemVO.getCode(), entry.getKey(), entry.getValue());
				}
			}
			
		}

		// Closes the writable handle; any later insert or clear needs a populate method to open it
		// again.
		db.close();
}
	
/**
 * Adds remarks and their item links without clearing any table, so it extends what
 * populateDatabase stored; a remark code already present keeps its old descriptions, and a
 * repeated item/remark pair adds another link row.
 */
public void populateDatabaseItemsRemak(List<ItemVO> itemList) {
	db = this.getWritableDatabase();

		for (ItemVO itemVO : itemList) {
			
			for (RemarkVO remarkVO : itemVO.getRemarkList()) {
				Remark remark = new Remark(remarkVO.getCode(), remarkVO.getShortDescription(), remarkVO.getFullDescription(),
                remarkVO.isIncluded(), remarkVO.getPrice(), remarkVO.isDefault());
    
            insertRemark(remark);
            insertItemRemark(itemVO.getCode(), remark);
        }
				
			}

	// Closes the handle opened above, as populateDatabase does.
	db.close();
	
	}
}
