/*
 * Gives a mobile order client its database work through JDBC against PostgreSQL. Every public
 * method takes the host, port, database name, user and password, and opens its own connection
 * through getConnection. It then runs plain or prepared SQL, or calls stored functions, maps the
 * rows into value objects, and closes its resources in a finally block. The read methods build the
 * product catalog, card and entity listings, totals, settings and payment options. The write
 * methods save orders, cancel or transfer items and cards, close or print accounts, and record
 * payments. Each write method turns auto-commit off, commits at the end and rolls back on
 * SQLException. Nearly all failures reach the caller as the module's mobile exception with a
 * response code, except getProductsToPrint and getSettings, which throw raw SQL and class-loading
 * exceptions.
 */
package obvitia.br.infoluckserver.dao;

import android.annotation.SuppressLint;

import com.google.gson.Gson;

import obvitia.br.infoluckmobile.vo.ConditionPaymentVO;
import obvitia.br.infoluckmobile.vo.PayCardVO;
import obvitia.br.infoluckmobile.vo.PrintRequestInformations;
import obvitia.br.infoluckmobile.vo.ProductsToPrint;
import obvitia.br.infoluckmobile.vo.ProductsToPrintByCard;
import obvitia.br.infoluckmobile.vo.Settings;
import obvitia.br.infoluckserver.constants.ResponseCodeConstants;
import obvitia.br.infoluckserver.exception.ObvitiaMobileException;
import obvitia.br.infoluckserver.vo.GroupVO;
import obvitia.br.infoluckserver.vo.ItemToSaveVO;
import obvitia.br.infoluckserver.vo.ItemVO;
import obvitia.br.infoluckserver.vo.OfficerVO;
import obvitia.br.infoluckserver.vo.ProductQuestionVO;
import obvitia.br.infoluckserver.vo.QuestionsAnswersVO;
import obvitia.br.infoluckserver.vo.RemarkToSaveVO;
import obvitia.br.infoluckserver.vo.RemarkVO;
import obvitia.br.infoluckserver.vo.TransferCardVO;
import obvitia.br.infoluckserver.vo.TransferItemVO;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The UseSparseArrays lint suppression covers the HashMap<Integer, Integer> maps built below,
 * which Android lint would otherwise flag. The class keeps no per-instance fields, so every helper
 * instance behaves the same.
 */
@SuppressLint("UseSparseArrays") public class DatabaseHelper {
	/**
	 * Static slot that getInstance reads. No other state is kept between calls, so methods can be
	 * called in any order.
	 */
	private static DatabaseHelper dh;

	/**
	 * Returns dh when it is set and otherwise a new helper. Any instance works, since each method
	 * opens and closes its own connection from its arguments.
	 */
	public static DatabaseHelper getInstance() {
		return dh == null ? new DatabaseHelper() : dh;
	}

	
	private Connection getConnection(String ip, 
			String port, 
			String databaseName, 
			String databaseUser, 
			String databasePassword) throws ClassNotFoundException, SQLException{

		// Loading the driver class registers it with DriverManager before the lookup. A missing
		// driver jar surfaces here as ClassNotFoundException.
		Class.forName("org.postgresql.Driver");

		// Host, port and database name are joined without validation. An empty or malformed part
		// makes DriverManager throw SQLException.
		return DriverManager.getConnection("jdbc:postgresql://"
						+ ip + ":" + port + "/" + databaseName + "?loginTimeout=8", 
						databaseUser, 
						databasePassword);
	}
	
	/**
	 * Only tries to open a connection and reports the outcome as text rather than throwing. Driver
	 * and SQL errors become the failure prefix followed by the exception message. Any other
	 * runtime exception still propagates.
	 */
	public String testConnection(String ip, 
			String port, 
			String databaseName, 
			String databaseUser, 
			String databasePassword){
		// Stays the success text unless one of the two catch blocks replaces it.
		String result = "Conexão realizada com sucesso!";
		try{
			getConnection(ip, port, databaseName, databaseUser, databasePassword);
		}catch(ClassNotFoundException e){
			result = "Falha na conexão: " + e.getMessage(); 
		}catch(SQLException e){
			result = "Falha na conexão: " + e.getMessage(); 
		}
		return result;
	}


	/**
	 * Draws the next value of a sequence on a separate connection of its own. Because of this, the
	 * value is taken outside any transaction the caller has open. PostgreSQL sequences are not
	 * rolled back, so a later rollback by the caller still consumes the number.
	 */
	private int generateKey(String ip, 
			String port, 
			String databaseName,
			String databaseUser, 
			String databasePassword,
			String sequenceName) throws SQLException, ClassNotFoundException{
		Connection connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
		Statement statement = connection.createStatement();
		// The sequence name is placed inside quotes in the SQL text. NEXTVAL returns exactly one
		// row, which is why the single rs.next() is enough.
		ResultSet rs = statement.executeQuery("SELECT NEXTVAL('"+sequenceName+"')");
		rs.next();
		int key = rs.getInt(1);
		connection.close();
		return key;
	}
	
	/**
	 * Returns one ItemVO per result row, each holding a one-element remark list. A product linked
	 * to three remarks therefore comes back as three ItemVO entries with the same code, each
	 * carrying one remark. Nothing here merges them.
	 */
	public List<ItemVO> itemsRemarks(String ip, 
			String port, 
			String databaseName,
			String databaseUser, 
			String databasePassword) throws ObvitiaMobileException{

		Connection connection = null;
		Statement statement = null; 
		ResultSet rsItems = null;
		List<ItemVO> itemsList = new ArrayList<ItemVO>();
		try{
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			statement = connection.createStatement();
			// DISTINCT collapses the repeats produced when several questions or answers of a
			// product lead to the same OBS row. Only questions whose tipo is 1 contribute.
			rsItems= 
			statement.executeQuery(
			" select DISTINCT   "
			+" produto_versus_pergunta.id_produto, "
			+" obs.id_obs,  "
			+" obs.dsc_full,  "
			+" obs.dsc_full "
			+" from produto_versus_pergunta "
			+" inner join produto_pergunta on  "
			+" produto_pergunta.id_pergunta = produto_versus_pergunta.id_pergunta "
			+" inner join produto_resposta on  "
			+" produto_resposta.id_pergunta = produto_pergunta.id_pergunta "
			+" inner join obs on "
			+" obs.id_obs = produto_resposta.id_obs "
			+" where produto_pergunta.tipo = 1 " 
			);

			// A new list and item per row, so no remark is shared between entries.
			while(rsItems.next()){
				List<RemarkVO> list = new ArrayList<RemarkVO>();
				ItemVO itemVO = new ItemVO();
				RemarkVO remarkVO = new RemarkVO();
				itemVO.setCode(rsItems.getInt("id_produto"));
				remarkVO.setCode(rsItems.getInt("id_obs"));
				// Both the short and full descriptions come from dsc_full, trimmed. The query
				// selects no short description column.
				remarkVO.setShortDescription(rsItems.getString("dsc_full").trim());
				remarkVO.setFullDescription(rsItems.getString("dsc_full").trim());
				// These remarks are not selected, cost 0.0 and are not defaults, whatever the
				// database holds for them.
				remarkVO.setIncluded(false);
				remarkVO.setPrice(0.0);
				remarkVO.setDefault(false);
				list.add(remarkVO);
				itemVO.setRemarkList(list);
				itemsList.add(itemVO);
			}
		}catch(SQLException e){
			// Both SQL and driver-loading failures are reported with the same generic error code,
			// keeping the cause.
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			// Closes in reverse order of opening. A failure while closing throws a new
			// generic-error exception, which replaces any exception already leaving the try block.
			try {
				if(rsItems != null) rsItems.close();
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}
		return itemsList; 
	}

	/**
	 * Builds the whole catalog in three stages. First comes a synthetic favourites group with code
	 * -1. Next, each GRUPO row that has at least one product flagged ENVIA_MOBILE is added,
	 * ordered by DSC_SHORT. Last, every group except -1 is filled with its items, remarks,
	 * composition and product questions. Favourites come first in the returned list and get no
	 * product questions. Every loop first collects rows into lists and only then runs further
	 * queries. This matters because a new query on the same Statement closes the ResultSet still
	 * being read.
	 */
	public List<GroupVO> findAllGroupsItemsRemarks(String ip, 
			String port, 
			String databaseName,
			String databaseUser, 
			String databasePassword) throws ObvitiaMobileException{

		List<GroupVO> groupList = new ArrayList<GroupVO>();
		Connection connection = null;
		Statement statement = null; 
		Statement statementGroupCheck = null;
		ResultSet rsGroups = null;
		ResultSet rsGroupCheck = null;
		ResultSet rsComposition = null;
		ResultSet rsItems = null;
		ResultSet rsRemarks = null;
		ResultSet rsProductQuestion = null;
		ResultSet rsQuestionsAnswers = null;
		ResultSet rsCodeFind = null;
		try{
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			statement = connection.createStatement();
			// A second Statement is needed because the group check runs while rsGroups, opened on
			// statement, is still being iterated. Running it on statement would close rsGroups.
			statementGroupCheck  = connection.createStatement();
			
			// The code -1 marks this group so the per-group loading below can skip it. Its items
			// are loaded right here instead.
			GroupVO groupVO = new GroupVO();
			groupVO.setCode(-1);
			groupVO.setShortDescription(" FAVORITOS");
			groupVO.setFullDescription(" FAVORITOS");
			rsItems = 
					statement.executeQuery(
							"SELECT P.* FROM PRODUTO_VIEW P WHERE P.FAVORITO IS TRUE ORDER BY P.DSC_SHORT");
			List<ItemVO> itemList = new ArrayList<ItemVO>();
			
			
			// Favorite items carry the negated product code
			while(rsItems.next()){
				ItemVO itemVO = new ItemVO();
				// A favourite product with id 42 is stored as -42. The remark and composition
				// queries multiply by -1 again to query product 42.
				itemVO.setCode(rsItems.getInt("id_produto")*-1);
				itemVO.setCodeFind(rsItems.getString("codfor").trim());
				// Falls back to descricao when dsc_short is NULL. Both values are trimmed.
				itemVO.setShortDescription(rsItems.getString("dsc_short") == null ? rsItems.getString("descricao").trim() : rsItems.getString("dsc_short").trim());
				itemVO.setFullDescription(rsItems.getString("descricao").trim());
				itemVO.setPrice(rsItems.getDouble("venda"));
				itemVO.setHalf(rsItems.getBoolean("meia"));
				itemVO.setComposition(rsItems.getBoolean("combo"));
				itemVO.setCompositionQuantity(rsItems.getInt("combo_qtde_itens"));
				itemVO.setSplitQuantity(rsItems.getBoolean("desmembrar_qtde"));
				// The rotation group id is copied, but the caster flag is always false for items
				// built here.
				itemVO.setCodeGroupCaster(rsItems.getInt("id_grupo_rodizio"));
				itemVO.setIsGroupCaster(false);
				// Placeholder list; the loop below replaces it with the product's real remarks.
				itemVO.setRemarkList(new ArrayList<RemarkVO>());
				itemVO.setIsFraction(rsItems.getBoolean("permite_fracionar"));
				itemList.add(itemVO);

			}
			// Runs only after rsItems is fully read, since each query in this loop reuses
			// statement and closes rsItems.
			for(ItemVO item: itemList){
				
				// SELECAO, VALOR and PADRAO come from the product-to-remark link and become the
				// included, price and default flags. Remarks are sorted by the OBS short
				// description.
				rsRemarks = 
				statement.executeQuery(
						new StringBuilder().append("SELECT O.*, PO.SELECAO, PO.VALOR, PO.PADRAO ")
						.append("FROM PRODUTO_VIEW P, PRODUTO_OBS PO, OBS O ")
						.append("WHERE P.ID_PRODUTO = PO.ID_PRODUTO ")
						.append("AND PO.ID_OBS = O.ID_OBS ")
						.append("AND P.ID_PRODUTO = ")
						.append(item.getCode()*-1)
						.append(" ORDER BY O.DSC_SHORT").toString());
				List<RemarkVO> remarkList = new ArrayList<RemarkVO>();
				while(rsRemarks.next()){
					RemarkVO remarkVO = new RemarkVO();
					remarkVO.setCode(rsRemarks.getInt("id_obs"));
					remarkVO.setShortDescription(rsRemarks.getString("dsc_short") == null ? rsRemarks.getString("dsc_full").trim() : rsRemarks.getString("dsc_short").trim());
					remarkVO.setFullDescription(rsRemarks.getString("dsc_full").trim());
					remarkVO.setIncluded(rsRemarks.getBoolean("selecao"));
					remarkVO.setPrice(rsRemarks.getDouble("valor"));
					remarkVO.setDefault(rsRemarks.getBoolean("padrao"));
					remarkList.add(remarkVO);
				}
				// Replaces the empty placeholder list set while the item was read.
				item.setRemarkList(remarkList);

				// Lists the components of a combo product by the real (positive) product id.
				rsComposition = statement.executeQuery("SELECT * FROM PRODUTO_COMPOS WHERE ID_PRODUTO_FINAL = "+item.getCode()*-1);
				Map<Integer, Integer> compositionItems = new HashMap<Integer, Integer>();
				while(rsComposition.next()){
					// The map goes from component product id to quantity. If the same component
					// appears twice, the later row's quantity overwrites the earlier one.
					compositionItems.put(rsComposition.getInt("id_produto"), rsComposition.getInt("qtde"));
				}
				item.setCompositionItems(compositionItems);
			}
			// The favourites group is added before the GRUPO query runs, so it is always the first
			// element of the result.
			groupVO.setItemList(itemList);
			groupList.add(groupVO);
			
			
			// Each GRUPO row is inspected in DSC_SHORT order and kept only if the check below
			// finds a product.
			rsGroups =
					statement.executeQuery(
							"SELECT G.* FROM GRUPO G ORDER BY G.DSC_SHORT");
			while(rsGroups.next()){
				GroupVO groupVo = new GroupVO();
				groupVo.setCode(rsGroups.getInt("id_grupo"));
				// Same NULL fallback as for items: an empty short description uses the trimmed
				// descricao.
				groupVo.setShortDescription(rsGroups.getString("dsc_short") == null ? rsGroups.getString("descricao").trim() : rsGroups.getString("dsc_short").trim());
				groupVo.setFullDescription(rsGroups.getString("descricao").trim());
				groupVo.setIconCode(rsGroups.getInt("icone"));
				groupVo.setCaster(rsGroups.getBoolean("rodizio"));
				
				// Only groups with at least one product sent to mobile are listed
				rsGroupCheck = statementGroupCheck.executeQuery("SELECT * FROM PRODUTO_VIEW WHERE ( ID_GRUPO = "+groupVo.getCode()+" OR ID_GRUPO_RODIZIO =  "+groupVo.getCode()+") AND ENVIA_MOBILE IS TRUE");
				// Only whether a row exists matters; the matching rows are not read.
				if(rsGroupCheck.next()){
					groupList.add(groupVo);
				}
			}
			// Walks all collected groups, including favourites, which the -1 check excludes from
			// reloading.
			for(GroupVO group: groupList){
				if(group.getCode() != -1){
					// Products of a group come from a database set-returning function called with
					// the group id. The rows are collected before any further query runs on
					// statement.
					rsItems = statement.executeQuery("select * from mobile_listar_produtos("+group.getCode()+")");
					List<ItemVO> groupItemList = new ArrayList<ItemVO>();
					while(rsItems.next()){
						ItemVO itemVO = new ItemVO();
						// Codes here are the plain product ids, unlike the negated favourites
						// codes.
						itemVO.setCode(rsItems.getInt("id_produto"));
						itemVO.setCodeFind(rsItems.getString("codfor").trim());
						itemVO.setShortDescription(rsItems.getString("dsc_short") == null ? rsItems.getString("descricao").trim() : rsItems.getString("dsc_short").trim());
						itemVO.setFullDescription(rsItems.getString("descricao").trim());
						itemVO.setPrice(rsItems.getDouble("venda"));
						itemVO.setHalf(rsItems.getBoolean("meia"));
						itemVO.setComposition(rsItems.getBoolean("combo"));
						itemVO.setCompositionQuantity(rsItems.getInt("combo_qtde_itens"));
						itemVO.setSplitQuantity(rsItems.getBoolean("desmembrar_qtde"));
						itemVO.setCodeGroupCaster(rsItems.getInt("id_grupo_rodizio"));
						itemVO.setIsGroupCaster(false);
						itemVO.setIsFraction(rsItems.getBoolean("permite_fracionar"));
						groupItemList.add(itemVO);
					}
					// The same remark and composition loading as for favourites, but using the
					// unnegated code directly.
					for(ItemVO item: groupItemList){
						rsRemarks = 
						statement.executeQuery(
								new StringBuilder().append("SELECT O.*, PO.SELECAO, PO.VALOR, PO.PADRAO ")
								.append("FROM PRODUTO_VIEW P, PRODUTO_OBS PO, OBS O ")
								.append("WHERE P.ID_PRODUTO = PO.ID_PRODUTO ")
								.append("AND PO.ID_OBS = O.ID_OBS ")
								.append("AND P.ID_PRODUTO = ")
								.append(item.getCode())
								.append(" ORDER BY O.DSC_SHORT").toString());
						List<RemarkVO> remarkList = new ArrayList<RemarkVO>();
						while(rsRemarks.next()){
							RemarkVO remarkVO = new RemarkVO();
							remarkVO.setCode(rsRemarks.getInt("id_obs"));
							remarkVO.setShortDescription(rsRemarks.getString("dsc_short") == null ? rsRemarks.getString("dsc_full").trim() : rsRemarks.getString("dsc_short").trim());
							remarkVO.setFullDescription(rsRemarks.getString("dsc_full").trim());
							remarkVO.setIncluded(rsRemarks.getBoolean("selecao"));
							remarkVO.setPrice(rsRemarks.getDouble("valor"));
							remarkVO.setDefault(rsRemarks.getBoolean("padrao"));
							remarkList.add(remarkVO);
						}
						item.setRemarkList(remarkList);

						rsComposition = statement.executeQuery("SELECT * FROM PRODUTO_COMPOS WHERE ID_PRODUTO_FINAL = "+item.getCode());
						Map<Integer, Integer> compositionItems = new HashMap<Integer, Integer>();
						while(rsComposition.next()){
							compositionItems.put(rsComposition.getInt("id_produto"), rsComposition.getInt("qtde"));
						}
						item.setCompositionItems(compositionItems);
					}
					// A separate pass, so that every remark and composition query has finished
					// before question rows are read on the same statement.
					for(ItemVO item: groupItemList){
						List<ProductQuestionVO>	productQuestionVOList = new ArrayList<ProductQuestionVO>();		
						// Links are ordered by SEQ. They are collected fully before the answers
						// query reuses statement.
						rsProductQuestion = statement.executeQuery("SELECT * FROM PRODUTO_VERSUS_PERGUNTA WHERE ID_PRODUTO = "+item.getCode()+" ORDER BY SEQ");
						while(rsProductQuestion.next()){

							ProductQuestionVO pVO = new ProductQuestionVO();
							// The question entry carries the product code it belongs to, plus the
							// question id and its SEQ position.
							pVO.setCode(item.getCode());
							pVO.setIdQuestion(rsProductQuestion.getInt("ID_PERGUNTA"));
							pVO.setOrder(rsProductQuestion.getInt("SEQ"));
							productQuestionVOList.add(pVO);
						}
						// One answers query per linked question, run only after rsProductQuestion
						// is fully read.
						for(ProductQuestionVO pVOAnswer: productQuestionVOList){
							// Joins each question with its answer rows and keeps only rows whose
							// ATIVO is true. The question id is appended directly to the SQL text.
							rsQuestionsAnswers = statement.executeQuery(" SELECT * FROM PRODUTO_PERGUNTA PRG, PRODUTO_RESPOSTA RSP WHERE "
									+ " PRG.ID_PERGUNTA = RSP.ID_PERGUNTA AND PRG.ID_PERGUNTA = " + pVOAnswer.getIdQuestion() + " AND ATIVO = TRUE "
							);
							List<QuestionsAnswersVO>	questionsAnswersVOList = new ArrayList<QuestionsAnswersVO>();
							while(rsQuestionsAnswers.next()){
								QuestionsAnswersVO questionsAnswersVO = new QuestionsAnswersVO();
								questionsAnswersVO.setAnswerMax(rsQuestionsAnswers.getInt("resp_max"));
								questionsAnswersVO.setAnswerMin(rsQuestionsAnswers.getInt("resp_min"));
								questionsAnswersVO.setType(rsQuestionsAnswers.getInt("tipo"));
								questionsAnswersVO.setIdQuestion(rsQuestionsAnswers.getInt("id_pergunta"));
								questionsAnswersVO.setDescription(rsQuestionsAnswers.getString("descricao"));
								questionsAnswersVO.setIdAnswer(rsQuestionsAnswers.getInt("id_resposta"));
								questionsAnswersVO.setRemark(rsQuestionsAnswers.getString("observacao"));
								// Both code and codeAnswer start as the answer's id_produto. Type
								// 2 answers are rewritten later.
								questionsAnswersVO.setCodeAnswer(rsQuestionsAnswers.getInt("id_produto"));
								questionsAnswersVO.setCode(questionsAnswersVO.getCodeAnswer());
								questionsAnswersVO.setPrice(rsQuestionsAnswers.getDouble("valor"));
								questionsAnswersVO.setIdRemark(rsQuestionsAnswers.getInt("id_obs"));
								// Descriptions start empty and are only filled in the type 2 pass,
								// so other answer types keep empty strings.
								questionsAnswersVO.setShortDescription("");
								questionsAnswersVO.setFullDescription("");
								questionsAnswersVOList.add(questionsAnswersVO);
							}
							pVOAnswer.setQuestionsAnswersVOList(questionsAnswersVOList);
						}
						// Third pass, run after all answer lists are complete, so the product
						// lookups below do not close an answer ResultSet mid-read.
						for(ProductQuestionVO p : productQuestionVOList ){
							for (QuestionsAnswersVO q : p.getQuestionsAnswersVOList()) {
								// Type 2 answers point to a product; resolve its lookup code and descriptions
								if(q.getType() == 2){
									// Keeps the product id before codeAnswer is overwritten. For
									// example, an answer pointing to product 17 whose codfor is
									// 305 ends with code 17 and codeAnswer 305.
									Integer code = q.getCodeAnswer();
									// The product id is appended directly to the SQL text.
									rsCodeFind = statement.executeQuery(new StringBuilder()
											.append("SELECT * FROM PRODUTO WHERE ID_PRODUTO =")
											.append(q.getCodeAnswer())
											.toString());
									// With no matching PRODUTO row, the answer keeps its product
									// id in both fields and its empty descriptions.
									while (rsCodeFind.next()) {
										q.setCode(code);
										// codfor is read as an int here, while item loading reads
										// the same column as a trimmed string. Only a numeric
										// codfor fits this read.
										q.setCodeAnswer(rsCodeFind.getInt("codfor"));
										q.setShortDescription((rsCodeFind.getString("dsc_short") == null 
												? rsCodeFind.getString("descricao").trim() 
														: rsCodeFind.getString("dsc_short").trim()));
										
										
										q.setFullDescription(rsCodeFind.getString("descricao").trim());
									}
								}
							}
						}
						// Items with no linked questions get an empty list rather than null.
						item.setProductQuestionList(productQuestionVOList);
					}
					group.setItemList(groupItemList);
				}
			}
		}catch(SQLException e){
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			try {
				// Every result set that may still be open is closed before the two statements and
				// then the connection.
				if(rsRemarks != null) rsRemarks.close();
				if(rsItems != null) rsItems.close();
				if(rsGroupCheck != null) rsGroupCheck.close();
				if(rsComposition != null) rsComposition.close();
				if(rsGroups != null) rsGroups.close();
				if(rsQuestionsAnswers != null) rsQuestionsAnswers.close();
				if(rsProductQuestion != null) rsProductQuestion.close();
				if(rsCodeFind != null) rsCodeFind.close();
				if(statementGroupCheck != null) statementGroupCheck.close();
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}
		return groupList;
	}

	/**
	 * True when the rows of the set-returning function in the query include the given card id,
	 * false otherwise. No other column is inspected.
	 */
	public boolean isAvailableCard(String ip, 
			String port, 
			String databaseName,
			String databaseUser, 
			String databasePassword, 
			int cardId) throws ObvitiaMobileException{
		PreparedStatement statement = null;
		Connection connection = null;
		ResultSet rs= null;
		boolean isAvailableCard = false;
		try{
			connection= getConnection(ip, port, databaseName, databaseUser, databasePassword);
			// A prepared statement binds the card id as an int parameter.
			statement = connection.prepareStatement("SELECT * FROM ENTIDADE_SECUNDARIA() WHERE ID_CARTAO = ?");
			statement.setInt(1, cardId);
			rs = statement.executeQuery();
			// Only the existence of a first row decides the result.
			isAvailableCard = rs.next();
		}catch(SQLException e){
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			try {
				if(rs != null) rs.close();
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}

		return isAvailableCard;
	}

	/**
	 * Returns normally when the card is free or already open on the given entity. Otherwise it
	 * throws with the code "2005:" followed by the entity id that holds it. For example, card 10
	 * open on entity 7 and checked for entity 3 gives "2005:7". The exception is not an
	 * SQLException, so it passes both catch blocks, while finally still closes everything.
	 */
	public void isCardInUse(String ip, 
			String port, 
			String databaseName,
			String databaseUser, 
			String databasePassword, 
			int entityId,
			int cardId) throws ObvitiaMobileException{
		PreparedStatement statement = null;
		Connection connection = null;
		ResultSet rs= null;
		try{
			// A card id of 0 skips the check entirely and opens no connection.
			if(cardId != 0){
				connection= getConnection(ip, port, databaseName, databaseUser, databasePassword);
				// Looks only at attendances with STATUS 'A' and the items linked to this card.
				statement = connection.prepareStatement(
						"SELECT AMI.ID_ATEND, AM.ID_ENT FROM ATEND_MOBILE AM, ATEND_MOBILE_ITEM AMI WHERE AM.ID_ATEND = AMI.ID_ATEND AND AM.STATUS = 'A' AND AMI.ID_CARTAO = ?");
				statement.setInt(1, cardId);
				rs = statement.executeQuery();

				// The card is already open on another entity
				if(rs.next()) {
					// Only the first matching row is compared. Further rows for other entities are
					// not checked.
					if(rs.getInt("id_ent") != entityId)
						throw new ObvitiaMobileException("2005:"+rs.getInt("id_ent"), null);
				}
			}
		}catch(SQLException e){
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			try {
				if(rs != null) rs.close();
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}
	}

	/**
	 * True when the entity id appears in the rows of the set-returning function in the query.
	 * Otherwise false.
	 */
	public boolean isAvailableEntity(String ip, 
			String port, 
			String databaseName,
			String databaseUser, 
			String databasePassword, 
			int entityId) throws ObvitiaMobileException{
		PreparedStatement statement = null;
		Connection connection = null;
		ResultSet rs= null;
		boolean isAvailableEntity = false;
		try{
			connection= getConnection(ip, port, databaseName, databaseUser, databasePassword);
			// The function takes no arguments here; the entity filter is applied to its output.
			statement = connection.prepareStatement("SELECT * FROM MisterLuck_Mesas() WHERE ID_ENT = ?");
			statement.setInt(1, entityId);
			rs = statement.executeQuery();
			isAvailableEntity = rs.next();
		}catch(SQLException e){
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			try {
				if(rs != null) rs.close();
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}
		return isAvailableEntity;
	}

	/**
	 * Turns the order into two JSON arrays, one for items and one for their remarks, and passes
	 * them with the entity, card, waiter, client data and head count to a stored function. That
	 * single call happens inside one transaction. The item and remark rows are linked by product
	 * id plus a per-product sequence number computed here.
	 */
	public void saveRequest(
			String ip, 
			String port, 
			String databaseName,
			String databaseUser, 
			String databasePassword,
			List<ItemVO> itemsList,
			int cardId,
			int entityId,
			int userId,
			boolean isCriteriaIndividual, String transactionId, String clientName, String rg, int quantityPeople) throws ObvitiaMobileException{

		// Gson turns each save list into the JSON text bound to the json parameters below.
		Gson gson = new Gson();


		
	    Connection connection = null;
		PreparedStatement statement = null;
		try{
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			// With auto-commit off, the function call is either committed as a whole or rolled
			// back in the catch block.
			connection.setAutoCommit(false);
			// Counts occurrences per product code while walking the order. An order of products A,
			// B, A gets sequence numbers A1, B1, A2.
			Map<Integer, Integer> itemSequences = new HashMap<Integer, Integer>();
			List<ItemToSaveVO> itemsToSaveList = new ArrayList<ItemToSaveVO>();
			List<RemarkToSaveVO> remarkToSaveList = new ArrayList<RemarkToSaveVO>();
			ItemToSaveVO itemToSaveVO;
			RemarkToSaveVO remarkToSaveVO;
			    // Each repeated product gets an increasing sequence number
			    for(ItemVO itemVO : itemsList){
			    	if(itemSequences.containsKey(itemVO.getCode())){
			    		itemSequences.put(itemVO.getCode(), itemSequences.get(itemVO.getCode())+1);
			    	}else{
			    		itemSequences.put(itemVO.getCode(), 1);
			    	}
			    	itemToSaveVO = new ItemToSaveVO();
			    	itemToSaveVO.setId_produto(itemVO.getCode());
			    	itemToSaveVO.setSeqitem(itemSequences.get(itemVO.getCode()));
			    	itemToSaveVO.setQtde(itemVO.getQuantity());
			    	itemToSaveVO.setObs_valor(itemVO.getRemarkPrice());
			    	itemToSaveVO.setObs(itemVO.getRemarkDescription());
			    	itemToSaveVO.setId_garcom(userId);
			    	itemToSaveVO.setId_cartao(cardId);
			    	itemToSaveVO.setRodizio(itemVO.getIsGroupCaster());
			    	itemsToSaveList.add(itemToSaveVO);
			    	// Every remark in the item's list is sent, selected or not, with the same
			    	// product id and sequence number as its item. This is how the receiving
			    	// function can pair them.
			    	for(RemarkVO remarkVO : itemVO.getRemarkList()){
			    		remarkToSaveVO = new RemarkToSaveVO();
			    		remarkToSaveVO.setId_produto(itemVO.getCode());
				    	remarkToSaveVO.setSeqitem(itemSequences.get(itemVO.getCode()));
				    	remarkToSaveVO.setId_obs(remarkVO.getCode());
				    	remarkToSaveVO.setValor(remarkVO.getPrice());
				    	// The inclusion flag travels with each remark, so unselected remarks are
				    	// recorded as such rather than left out.
				    	remarkToSaveVO.setSelecao(remarkVO.isIncluded());
				    	remarkToSaveList.add(remarkToSaveVO);
			    	}
			    }
			// to_json(?::json) casts the bound text to json on the server. Malformed JSON fails
			// there as an SQLException and leads to a rollback.
			statement = connection.prepareStatement("SELECT MISTERLUCK_INSERE_ATENDIMENTO_MOBILE(?, ?, ?, ?, ?, " +
					"to_json(?::json), " +
					"to_json(?::json), ?)");
			statement.setInt(1, entityId);
			statement.setInt(2, cardId);
			statement.setInt(3, userId);
			statement.setString(4, rg);
			statement.setString(5, clientName);
			// Parameters 6 and 7 carry the item and remark JSON. The order here must match the
			// function's signature.
			statement.setString(6, gson.toJson(itemsToSaveList));
			statement.setString(7, gson.toJson(remarkToSaveList));
			statement.setInt(8, quantityPeople);
			// The function's return value is not read; only success or failure matters.
			statement.execute();
			connection.commit();
		}catch(SQLException e){
			// Rolls back before reporting. If the rollback itself fails, the exception thrown
			// still wraps the original SQLException rather than the rollback failure.
			try {
				if(connection != null) connection.rollback();
			} catch (SQLException e1) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			try {
				if(statement != null) statement.close();
			if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		 }
		
		
	}

	/**
	 * Lists every item on the card within attendances of STATUS 'A'. Each price is unit price
	 * times quantity, plus the sum of the card's selected remark values from PRODUTO_OBS, plus the
	 * item's own OBS_VALOR. For example, unit 10, quantity 2, selected remarks 1.5 and 0.5, and
	 * OBS_VALOR 1 give 20 + 2 + 1 = 23.
	 */
	public List<TransferItemVO> getItemsFromCard(String ip, 
			String port, 
			String databaseName,
			String databaseUser, 
			String databasePassword, 
			int cardId) throws ObvitiaMobileException{
		List<TransferItemVO> itemList = new ArrayList<TransferItemVO>();
		Connection connection = null;
		Statement statementItems = null; 
		Statement statementPriceItems = null;
		ResultSet rsItems = null;
		ResultSet rsPriceItems = null;
		try{
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			statementItems = connection.createStatement();
			// A second Statement so the per-item price query does not close rsItems while it is
			// being iterated.
			statementPriceItems = connection.createStatement();
			// The card id is appended directly to the SQL text. Items are joined to PRODUTO for
			// the short description.
			rsItems = statementItems.executeQuery(
					"SELECT AMI.ID_ATEND_ITEM, AMI.QTDE, AMI.UNITARIO, AMI.OBS_VALOR, P.ID_PRODUTO, P.DSC_SHORT FROM ATEND_MOBILE AM, ATEND_MOBILE_ITEM AMI, PRODUTO P WHERE AM.ID_ATEND = AMI.ID_ATEND AND P.ID_PRODUTO = AMI.ID_PRODUTO AND AM.STATUS = 'A' AND AMI.ID_CARTAO = "+cardId);
			while(rsItems.next()){
				int idAtendItem = rsItems.getInt("id_atend_item");
				// Sums only remarks marked SELECAO true for this exact item, using the remark
				// value configured for the product.
				rsPriceItems = statementPriceItems.executeQuery("SELECT SUM(PO.VALOR) AS PRICE FROM PRODUTO_OBS PO, ATEND_MOBILE_ITEM AMI, ATEND_ITEM_OBS AIO WHERE AIO.ID_ATEND_ITEM = AMI.ID_ATEND_ITEM AND AMI.ID_PRODUTO = PO.ID_PRODUTO AND AIO.ID_OBS = PO.ID_OBS AND AIO.SELECAO = TRUE AND AMI.ID_ATEND_ITEM = "+idAtendItem);
				// The float literal widens to 0.0. The value is reset for every item so remark
				// sums do not carry over.
				double price = 0.0f;
				if(rsPriceItems.next()) price = rsPriceItems.getDouble("price");
				// SUM over no rows still returns one row holding NULL, which getDouble reads as 0.
				// An item without selected remarks therefore adds only its OBS_VALOR.
				price += rsItems.getDouble("obs_valor");
				TransferItemVO itemVO = new TransferItemVO();
				itemVO.setAtendItemId(idAtendItem);
				itemVO.setCode(rsItems.getInt("id_produto"));
				itemVO.setShortDescription(rsItems.getString("dsc_short").trim());
				itemVO.setSelected(false);
				// The stored unit price is multiplied by the quantity; remark extras are added
				// once, not per unit.
				itemVO.setPrice((rsItems.getDouble("unitario")*rsItems.getDouble("qtde")) + price);
				itemVO.setUsername("");
				itemList.add(itemVO);
			}
		}catch(SQLException e){
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			try {
				if(rsPriceItems != null) rsPriceItems.close();
				if(rsItems != null) rsItems.close();
				if(statementItems != null) statementItems.close();
				if(statementPriceItems != null) statementPriceItems.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}

		return itemList;
	}

	/**
	 * Reads the entity's item lines from the ENCERRA_COMANDAS function, ordered by DSCORDENACAO,
	 * with their total, quantity, unit price, waiter name, card and time. The SimpleDateFormat
	 * suppression silences Android lint's warning about a formatter built without an explicit
	 * locale.
	 */
	@SuppressLint("SimpleDateFormat") public List<TransferItemVO> getItemsFromEntity(String ip, 
			String port, 
			String databaseName,
			String databaseUser, 
			String databasePassword, 
			int entityId) throws ObvitiaMobileException{
		List<TransferItemVO> itemList = new ArrayList<TransferItemVO>();
		Connection connection = null;
		Statement statementItems = null; 
		Statement statementPriceItems = null;
		ResultSet rsItems = null;
		ResultSet rsPriceItems = null;
		try{
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			statementItems = connection.createStatement();
			statementPriceItems = connection.createStatement();
			// The entity id and the fixed 999999 are appended as the function's two arguments.
			rsItems = statementItems.executeQuery(
					 " SELECT ID_ATEND_ITEM, ID_PROD, NOME_GARCOM, ID_CARTAO, DSCORDENACAO,  DSC, QTDE, UNITARIO, TOTAL, HORA "
					+" FROM  ENCERRA_COMANDAS("+entityId+",999999) ORDER BY DSCORDENACAO ");
			while(rsItems.next()){
				TransferItemVO itemVO = new TransferItemVO();
				itemVO.setAtendItemId(rsItems.getInt("ID_ATEND_ITEM"));
				// Formats the HORA column as hours, a literal h, then minutes. For example, 14:05
				// becomes "14h05".
				itemVO.setHour(new SimpleDateFormat("HH'h'mm").format(rsItems.getTime("HORA")));
				itemVO.setCardId(rsItems.getInt("ID_CARTAO"));
				itemVO.setCode(rsItems.getInt("ID_PROD"));
				itemVO.setShortDescription(rsItems.getString("DSC").trim());
				itemVO.setSelected(false);
				// The price is the function's TOTAL column. Quantity and unit price are kept
				// separately for display.
				itemVO.setPrice(rsItems.getDouble("TOTAL"));
				itemVO.setUsername(rsItems.getString("NOME_GARCOM"));
				itemVO.setQuantity(rsItems.getDouble("QTDE"));
				itemVO.setPriceUnit(rsItems.getDouble("UNITARIO"));
				itemVO.setTypeProductService(rsItems.getString("DSCORDENACAO"));
				itemList.add(itemVO);
			}
		}catch(SQLException e){
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			try {
				if(rsPriceItems != null) rsPriceItems.close();
				if(rsItems != null) rsItems.close();
				if(statementItems != null) statementItems.close();
				if(statementPriceItems != null) statementPriceItems.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}

		return itemList;
	}

	/**
	 * Sums, over every item of the entity's attendances with STATUS 'A', the same three parts used
	 * per card: unit times quantity, selected remark values, and OBS_VALOR. For example, two items
	 * worth 23 and 8 return 31. An entity with no such items returns 0.0.
	 */
	public double getPriceFromAEntity(String ip, 
			String port, 
			String databaseName,
			String databaseUser, 
			String databasePassword, 
			int entityId) throws ObvitiaMobileException{
		Connection connection = null;
		Statement statementItems = null; 
		Statement statementPriceItems = null;
		ResultSet rsItems = null;
		ResultSet rsPriceItems = null;
		// The accumulator starts at zero. Every component of every item is added into it.
		double price = 0.0f;
		try{
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			statementItems = connection.createStatement();
			statementPriceItems = connection.createStatement();
			// The entity id is appended directly to the SQL text. A second statement serves the
			// remark sum while this one is iterated.
			rsItems = statementItems.executeQuery(
					"SELECT AMI.ID_ATEND_ITEM, AMI.OBS_VALOR, AMI.UNITARIO, AMI.QTDE FROM ATEND_MOBILE AM, ATEND_MOBILE_ITEM AMI WHERE AM.ID_ATEND = AMI.ID_ATEND AND AM.STATUS = 'A' AND AM.ID_ENT = "+entityId);
			while(rsItems.next()){
				int idAtendItem = rsItems.getInt("id_atend_item");
				rsPriceItems = statementPriceItems.executeQuery("SELECT SUM(PO.VALOR) AS PRICE FROM PRODUTO_OBS PO, ATEND_MOBILE_ITEM AMI, ATEND_ITEM_OBS AIO WHERE AIO.ID_ATEND_ITEM = AMI.ID_ATEND_ITEM AND AMI.ID_PRODUTO = PO.ID_PRODUTO AND AIO.ID_OBS = PO.ID_OBS AND AIO.SELECAO = TRUE AND AMI.ID_ATEND_ITEM = "+idAtendItem);
				// A NULL sum, meaning no selected remarks, reads as 0 and leaves the total
				// unchanged.
				if(rsPriceItems.next()) price += rsPriceItems.getDouble("price");
				price += rsItems.getDouble("obs_valor");
				price += (rsItems.getDouble("unitario")*rsItems.getDouble("qtde"));
			}
		}catch(SQLException e){
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			try {
				if(rsPriceItems != null) rsPriceItems.close();
				if(rsItems != null) rsItems.close();
				if(statementItems != null) statementItems.close();
				if(statementPriceItems != null) statementPriceItems.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}

		return price;
	}

	/**
	 * Lists the distinct cards that hold items in the entity's attendances with STATUS 'A', sorted
	 * by card description. A card appears once per attendance.
	 */
	public List<TransferCardVO> getCardsFromEntity(String ip, 
			String port, 
			String databaseName,
			String databaseUser, 
			String databasePassword, 
			int entityId) throws ObvitiaMobileException{
		List<TransferCardVO> cardList = new ArrayList<TransferCardVO>();
		Connection connection = null;
		PreparedStatement statement = null; 
		ResultSet rs = null;
		try{
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			// DISTINCT over attendance, card id and description keeps a card with many items from
			// being listed once per item.
			statement = connection.prepareStatement(
					"SELECT DISTINCT AM.ID_ATEND, C.ID_CARTAO, C.DESCRICAO FROM ATEND_MOBILE AM, ATEND_MOBILE_ITEM AMI, CARTAO C WHERE AM.ID_ATEND = AMI.ID_ATEND AND AM.STATUS = 'A' AND AMI.ID_CARTAO = C.ID_CARTAO AND AM.ID_ENT = ? ORDER BY C.DESCRICAO");
			statement.setInt(1, entityId);
			rs = statement.executeQuery();
			while(rs.next()){
				TransferCardVO cardVO = new TransferCardVO();
				// This field receives the attendance id, not an item id.
				cardVO.setAtendItemId(rs.getInt("id_atend"));
				cardVO.setCode(rs.getInt("id_cartao"));
				cardVO.setShortDescription(rs.getString("descricao").trim());
				cardVO.setSelected(false);
				cardList.add(cardVO);
			}
		}catch(SQLException e){
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			try {
				if(rs != null) rs.close();
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}
		return cardList;
	}

	/**
	 * Cancels one order item. It looks up the item's attendance, writes a history line naming the
	 * supervisor, deletes the item's remark rows and then the item row. All of this happens in one
	 * transaction, so a failure at any step undoes the earlier ones.
	 */
	public void cancelItem(String ip, 
			String port, 
			String databaseName,
			String databaseUser, 
			String databasePassword, 
			int atendItemId,
			String supervisorName) throws ObvitiaMobileException{
		PreparedStatement statement = null;
		Connection connection = null;
		ResultSet rs = null;
		try{
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			// Auto-commit is off so the history insert and both deletes commit together or not at
			// all.
			connection.setAutoCommit(false);
			
			// Reads the item first to learn its attendance id for the history row.
			statement = connection.prepareStatement("SELECT * FROM ATEND_MOBILE_ITEM AMI WHERE AMI.ID_ATEND_ITEM = ?");
			statement.setInt(1, atendItemId);
			rs = statement.executeQuery();
			// The result of next() is not checked. For an unknown item, the following getInt fails
			// as an SQLException, which rolls back and is reported as a generic error.
			rs.next();
			int atendId = rs.getInt("id_atend");
			 
			// NOW() fills both the date and the time column; IMPRESSO starts as 'N'.
			statement = connection.prepareStatement("INSERT INTO HISTORICO(HISTORICO, DATA, HORA, ID_ATEND, ID_ATEND_ITEM, IMPRESSO) VALUES(?, NOW(), NOW(), ?, ?, 'N')");
			// For item 88 and supervisor S, the text reads "Cancelamento do item 88, permitido
			// pelo supervisor S".
			statement.setString(1, "Cancelamento do item " 
					+ atendItemId 
					+ ", permitido pelo supervisor " 
					+ supervisorName);
			statement.setInt(2, atendId);
			statement.setInt(3, atendItemId);
			statement.execute();
			
			// The item's remark rows are removed before the item row itself.
			statement = connection.prepareStatement("DELETE FROM ATEND_ITEM_OBS AIO WHERE AIO.ID_ATEND_ITEM = ?");
			statement.setInt(1, atendItemId);
			statement.execute();
			
			statement = connection.prepareStatement("DELETE FROM ATEND_MOBILE_ITEM AMI WHERE AMI.ID_ATEND_ITEM = ?");
			statement.setInt(1, atendItemId);
			statement.execute();
			
			// Commits the history insert and both deletes as one unit.
			connection.commit();
		}catch(SQLException e){
			try {
				if(connection != null) connection.rollback();
			} catch (SQLException e1) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			try {
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}

	}

	/**
	 * Moves order items to another card (hasCard true) or to another entity (hasCard false). If
	 * the target has no attendance with STATUS 'A', card mode only relabels the items with the
	 * target card and keeps their current attendance. In the same case, entity mode creates a new
	 * attendance for the target entity and moves the items into it. If the target already has one,
	 * the items join that attendance. In entity mode, the source entity is reset once no items
	 * remain on it.
	 */
	public void transferProducts(String ip, 
			String port, 
			String databaseName, 
			String databaseUser, 
			String databasePassword, 
			List<Integer> itemsListId, 
			int cardIdFrom, 
			int cardIdTo, 
			boolean hasCard) throws ObvitiaMobileException{
		PreparedStatement statement = null;
		Connection connection = null;
		ResultSet rs = null;
		try{
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			// Auto-commit is off so every update and insert below commits together at the end.
			connection.setAutoCommit(false);
			
			// The cardIdTo value must match a CARTAO row before anything is changed.
			statement = connection.prepareStatement("SELECT * FROM CARTAO WHERE ID_CARTAO = ?");
			statement.setInt(1, cardIdTo);
			rs = statement.executeQuery();
			// No matching card row stops the transfer with UNAVAILABLE_CARD before any write.
			if(!rs.next()) throw new ObvitiaMobileException(ResponseCodeConstants.UNAVAILABLE_CARD, null);
			
			// Without a card, cardIdTo and cardIdFrom hold entity ids
			if(hasCard){
				// Finds the open attendance that already holds items on the target card, with its
				// entity.
				statement = connection.prepareStatement("SELECT AM.ID_ATEND, AM.ID_ENT FROM ATEND_MOBILE AM, ATEND_MOBILE_ITEM AMI WHERE AM.ID_ATEND = AMI.ID_ATEND AND AM.STATUS = 'A' AND AMI.ID_CARTAO = ?");
				statement.setInt(1, cardIdTo);
				rs = statement.executeQuery();
			}else{
				// Finds the entity's attendance with STATUS 'A', whether or not it has items.
				statement = connection.prepareStatement("SELECT AM.ID_ATEND FROM ATEND_MOBILE AM WHERE AM.STATUS = 'A' AND AM.ID_ENT = ?");
				statement.setInt(1, cardIdTo);
				rs = statement.executeQuery();
			}
			// No open attendance on the target side chooses between relabelling items and creating
			// a new attendance.
			if(!rs.next()) {
				if(hasCard){
					// Only the card column changes, so the items stay in the attendance they came
					// from.
					for(Integer id : itemsListId){
						statement = connection.prepareStatement("UPDATE ATEND_MOBILE_ITEM SET ID_CARTAO = ? WHERE ID_ATEND_ITEM = ?");
						statement.setInt(1, cardIdTo);
						statement.setInt(2, id);
						statement.execute();
					}
				}else{
					// The new attendance id comes from ATEND_MOBILE_SEQ on a separate connection.
					// That number stays consumed even if this transaction rolls back.
					int atendMobileIdToCard = generateKey(ip, port, databaseName, databaseUser, databasePassword, "ATEND_MOBILE_SEQ");
					// The new attendance gets the current time, the target entity, STATUS 'A' and
					// CODUSE 1.
					statement = connection.prepareStatement( "INSERT INTO ATEND_MOBILE(ID_ATEND, DATA, DH_INICIO, ID_ENT, STATUS, CODUSE) VALUES (?, NOW(), NOW(), ?, ?, ?)");
					statement.setInt(1, atendMobileIdToCard);
					statement.setInt(2, cardIdTo);
					statement.setString(3, "A");
					statement.setInt(4, 1);
					statement.execute();
					// Each selected item moves to the new attendance, and its card column is set
					// to the target value.
					for(Integer id : itemsListId){
						statement = connection.prepareStatement("UPDATE ATEND_MOBILE_ITEM SET ID_ATEND = ?, ID_CARTAO = ? WHERE ID_ATEND_ITEM = ?");
						statement.setInt(1, atendMobileIdToCard);
						statement.setInt(2, cardIdTo);
						statement.setInt(3, id);
						statement.execute();
					}
					// Marks the target entity with STATUS 'A' through its link to the new
					// attendance.
					statement = connection.prepareStatement("UPDATE ENTIDADE E SET STATUS = ? FROM ATEND_MOBILE AM WHERE E.ID_ENT = AM.ID_ENT AND AM.ID_ATEND = ?");
					statement.setString(1, "A");
					statement.setInt(2, atendMobileIdToCard);
					statement.execute();
				}
			}else{
				// These hold the target's entity and attendance when the target already has an
				// open attendance.
				int entityIdTo = 0;
				int atendMobileId = 0;
				// Both cards must belong to the same entity. Otherwise the transfer stops with
				// "2005:<target entity>" and everything done so far is rolled back.
				if(hasCard){
					// Read from the first row of the target lookup before rs is reused for the
					// source card.
					entityIdTo = rs.getInt("id_ent");
					atendMobileId = rs.getInt("id_atend");
					statement = connection.prepareStatement("SELECT AM.ID_ATEND, AM.ID_ENT FROM ATEND_MOBILE AM, ATEND_MOBILE_ITEM AMI WHERE AM.ID_ATEND = AMI.ID_ATEND AND AM.STATUS = 'A' AND AMI.ID_CARTAO = ?");
					statement.setInt(1, cardIdFrom);
					rs = statement.executeQuery();
					// Assumes the source card has an open attendance. Without one, getInt fails as
					// an SQLException and the transaction rolls back.
					rs.next();
					int entityIdFrom = rs.getInt("id_ent");
					if(entityIdTo != entityIdFrom){
						// The error code carries the entity that holds the target card, for example
						// a target card on entity 5 gives "2005:5".
						throw new ObvitiaMobileException("2005:"+entityIdTo, null);
					}
					// Items move into the target card's attendance and take the target card id.
					for(Integer id : itemsListId){
						statement = connection.prepareStatement("UPDATE ATEND_MOBILE_ITEM SET ID_ATEND = ?, ID_CARTAO = ? WHERE ID_ATEND_ITEM = ?");
						statement.setInt(1, atendMobileId);
						statement.setInt(2, cardIdTo);
						statement.setInt(3, id);
						statement.execute();
					}
					
				}else{
					// In entity mode, items join the target entity's existing open attendance.
					atendMobileId = rs.getInt("id_atend");
					for(Integer id : itemsListId){
						statement = connection.prepareStatement("UPDATE ATEND_MOBILE_ITEM SET ID_ATEND = ?, ID_CARTAO = ? WHERE ID_ATEND_ITEM = ?");
						statement.setInt(1, atendMobileId);
						statement.setInt(2, cardIdTo);
						statement.setInt(3, id);
						statement.execute();
					}
				}
			}
			// Close the source entity when no items are left on it
			if(!hasCard){
				// Checks whether any item remains in the source entity's attendances with STATUS
				// 'A' after the moves above.
				statement = connection.prepareStatement("SELECT * FROM ATEND_MOBILE AM, ATEND_MOBILE_ITEM AMI WHERE AM.ID_ATEND = AMI.ID_ATEND AND AM.STATUS = 'A' AND AM.ID_ENT = ?");
				statement.setInt(1, cardIdFrom);
				rs = statement.executeQuery();
				// Only an entity left with no items is cleared. Its STATUS 'A' attendance rows are
				// deleted.
				if(!rs.next()) {
					statement = connection.prepareStatement("DELETE FROM ATEND_MOBILE WHERE STATUS = 'A' AND ID_ENT = ?");
					statement.setInt(1, cardIdFrom);
					statement.execute();
					
					// The source entity gets STATUS 'E' and a head count of 0.
					statement = connection.prepareStatement("UPDATE ENTIDADE SET STATUS = ?, QUANTIDADE_PESSOAS = ? WHERE ID_ENT = ?");
					statement.setString(1, "E");
					statement.setInt(2, 0);
					statement.setInt(3, cardIdFrom);
					statement.execute();
				}
			}
			
			// One commit covers every change made above.
			connection.commit();
		}catch(SQLException e){
			try {
				if(connection != null) connection.rollback();
			} catch (SQLException e1) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			try {
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}
	}
	
	/**
	 * Finds the source entity's attendance with STATUS 'A' and hands it, with the target entity
	 * and user, to a stored function that performs the move. Both steps run in one transaction.
	 */
	public void transferCards(String ip, 
			String port, 
			String databaseName,
			String databaseUser, 
			String databasePassword,
			List<Integer> cardListId, 
			int entityIdFrom, 
			int entityIdTo,
			int userId) throws ObvitiaMobileException{
		Connection connection = null;
		PreparedStatement statement = null; 
		try{
			int idAtendMobile = 0;
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			connection.setAutoCommit(false);
			// With several open attendances, the first row returned is used. The query has no
			// ORDER BY, so which one comes first is not fixed.
			statement = connection.prepareStatement("SELECT AM.* FROM ATEND_MOBILE AM WHERE AM.ID_ENT = ? AND AM.STATUS = 'A'");
			statement.setInt(1, entityIdFrom);
			ResultSet rs = statement.executeQuery();
			// An entity without an open attendance stops with UNAVAILABLE_ENTITY before the
			// function is called.
			if(rs.next()) idAtendMobile = rs.getInt("id_atend"); else throw new ObvitiaMobileException(ResponseCodeConstants.UNAVAILABLE_ENTITY, null);
			// The function receives the attendance id, the target entity and the user, in that
			// order.
			statement = connection.prepareStatement("SELECT MISTERLUCK_TRANSFERE_MESA(?, ?, ?)");
			statement.setInt(1, idAtendMobile);
			statement.setInt(2, entityIdTo);
			statement.setInt(3, userId);
			statement.execute();
			connection.commit();
		}catch(SQLException e){
			try {
				if(connection != null) connection.rollback();
			} catch (SQLException e1) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			try {
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}
	}

	/**
	 * Lists every waiter joined to its employee row, with the close-account permission copied as
	 * an int.
	 */
	public List<OfficerVO> getAllOfficers(String ip, 
			String port, 
			String databaseName,
			String databaseUser, 
			String databasePassword) throws ObvitiaMobileException{
		List<OfficerVO> officerList = new ArrayList<OfficerVO>();
		Connection connection = null;
		Statement statement = null; 
		ResultSet rs = null;
		try{
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			statement = connection.createStatement();
			// Only waiters with a matching FUNCIONARIOS_TABLE row are returned.
			rs = statement.executeQuery("SELECT G.NOME, G.ID_FUNC, F.MISTERLUCK_FECHAR_CONTA FROM GARCOM G, FUNCIONARIOS_TABLE F WHERE G.ID_FUNC = F.ID_FUNC ");  
			while(rs.next()){
				OfficerVO officerVO = new OfficerVO();
				officerVO.setId(rs.getInt("id_func"));
				officerVO.setName(rs.getString("nome").trim());
				// The permission value is kept as an int, without conversion to a boolean.
				officerVO.setCloseCard(rs.getInt("MISTERLUCK_FECHAR_CONTA"));
				officerList.add(officerVO);
			}
		}catch(SQLException e){
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			try {
				if(rs != null) rs.close();
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}
		return officerList;
	}
	
	/**
	 * Marks the entity's open attendances for closing and queues the first one found through a
	 * stored function, in one transaction. An entity without an open attendance fails with
	 * UNAVAILABLE_ENTITY, carrying a readable message as the cause.
	 */
	public void closeRequest(String ip, 
			String port, 
			String databaseName, 
			String databaseUser, 
			String databasePassword, 
			int entityId,
			int userId) throws ObvitiaMobileException{
		Connection connection = null;
		PreparedStatement statement = null; 
		try{
			int idAtendMobile = 0;
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			connection.setAutoCommit(false);
			statement = connection.prepareStatement("SELECT AM.* FROM ATEND_MOBILE AM WHERE AM.ID_ENT = ? AND AM.STATUS = 'A'");
			statement.setInt(1, entityId);
			ResultSet rs = statement.executeQuery();
			// The message is wrapped as the cause so the caller can show it. The exception is not
			// an SQLException, so no rollback is attempted.
			if(rs.next()) idAtendMobile = rs.getInt("id_atend"); else throw new ObvitiaMobileException(ResponseCodeConstants.UNAVAILABLE_ENTITY, new Exception("Este(a) mesa n\u00e3o possui conta em aberto. Por favor, selecione outro(a)"));
			// Flags every STATUS 'A' attendance of the entity, not only the one whose id is
			// queued.
			statement = connection.prepareStatement("UPDATE ATEND_MOBILE SET FECHAR_CONTA = TRUE WHERE ID_ENT = ? AND STATUS = 'A'");
			statement.setInt(1, entityId);
			statement.execute();
			// The queue function receives the attendance id found above and the user id.
			statement = connection.prepareStatement("SELECT MISTERLUCK_ENVIAFILA(?, ?)");
			statement.setInt(1, idAtendMobile);
			statement.setInt(2, userId);
			statement.execute();
			connection.commit();
		}catch(SQLException e){
			try {
				if(connection != null) connection.rollback();
			} catch (SQLException e1) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			try {
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}
		
	}

	/**
	 * Queues the entity's open attendance through the same stored function as closeRequest, but
	 * without setting FECHAR_CONTA.
	 */
	public void sendToQueue(String ip, 
			String port, 
			String databaseName, 
			String databaseUser, 
			String databasePassword, 
			int entityId,
			int userId) throws ObvitiaMobileException{
		Connection connection = null;
		PreparedStatement statement = null; 
		try{
			int idAtendMobile = 0;
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			connection.setAutoCommit(false);
			statement = connection.prepareStatement("SELECT AM.* FROM ATEND_MOBILE AM WHERE AM.ID_ENT = ? AND AM.STATUS = 'A'");
			statement.setInt(1, entityId);
			ResultSet rs = statement.executeQuery();
			// The result of next() is not checked. An entity with no open attendance makes getInt
			// fail as an SQLException, reported with the generic code rather than
			// UNAVAILABLE_ENTITY.
			rs.next(); idAtendMobile = rs.getInt("id_atend");
			statement = connection.prepareStatement("SELECT MISTERLUCK_ENVIAFILA(?, ?)");
			statement.setInt(1, idAtendMobile);
			statement.setInt(2, userId);
			statement.execute();
			connection.commit();
		}catch(SQLException e){
			try {
				if(connection != null) connection.rollback();
			} catch (SQLException e1) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			try {
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}
		
	}

	/**
	 * Calls a stored function with the entity, the user and the head count inside a transaction.
	 * No result is read.
	 */
	public void printRequest(String ip, 
			String port, 
			String databaseName, 
			String databaseUser, 
			String databasePassword, 
			int entityId,
			int totalPeoples,
			Integer userId) throws ObvitiaMobileException{
		Connection connection = null;
		PreparedStatement statement = null; 
		try{
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			connection.setAutoCommit(false);
			statement = connection.prepareStatement("SELECT MISTERLUCK_IMPRIMIR_CONTA_CELULAR(?, ?, ?)");
			statement.setInt(1, entityId);
			// userId is an Integer that is unboxed here. A null value throws NullPointerException,
			// which no catch block handles, although finally still closes the connection.
			statement.setInt(2, userId);
			statement.setInt(3, totalPeoples);
			statement.execute();
			connection.commit();
		}catch(SQLException e){
			try {
				if(connection != null) connection.rollback();
			} catch (SQLException e1) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			try {
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}
		
	}

	/**
	 * Returns the name of a GERENTE row whose SENHA equals the password read as an int, or null
	 * when nothing matches. For example, "0123" is compared as 123. A null or non-numeric password
	 * ends up as null too, because Integer.parseInt throws NumberFormatException.
	 */
	public String isValidPassword(String ip, 
			String port, 
			String databaseName,
			String databaseUser, 
			String databasePassword,
			String password) throws ObvitiaMobileException{
		PreparedStatement statement = null;
		Connection connection = null;
		ResultSet rs = null;
		String name = null;
		try{
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			statement = connection.prepareStatement("SELECT * FROM GERENTE WHERE SENHA = ?");
			// Parsing happens after the connection opens, so the finally block still closes it
			// when parsing fails.
			statement.setInt(1, Integer.parseInt(password));
			rs = statement.executeQuery();
			// With several matching rows, only the first row's name is returned.
			if(rs.next()) 
				name = rs.getString("nome");
		}catch(SQLException e){
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}catch(NumberFormatException e){
			// A non-numeric password matches no manager
		}finally{
			try {
				if(rs != null) rs.close();
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}

		return name;
	}
	
	
	/**
	 * Returns the raw IMAGEM bytes of one group. A NULL image gives a null array.
	 */
	public byte[] getImage(String ip, 
			String port, 
			String databaseName,
			String databaseUser, 
			String databasePassword,
			int groupId) throws ObvitiaMobileException{
		PreparedStatement statement = null;
		Connection connection = null;
		ResultSet rs = null;
		byte[] bs = null;
		try{
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			statement = connection.prepareStatement("SELECT IMAGEM FROM GRUPO WHERE ID_GRUPO = ?");
			statement.setInt(1, groupId);
			rs = statement.executeQuery();
			// The result of next() is not checked. An unknown group id makes getBytes fail as an
			// SQLException, reported with the generic code.
			rs.next();
			// Reads the first and only selected column as a byte array.
			bs= rs.getBytes(1);
		}catch(SQLException e){
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}catch(NumberFormatException e){
			
		}finally{
			try {
				if(rs != null) rs.close();
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}
		return bs;
	}

	/**
	 * Reads the first column of every row of view_misterluck_tamanho and joins them with "|". For
	 * example, rows P, M and G give "P|M|G". Any other number of rows gives null.
	 */
	public String getProductSizes(String ip, 
			String port, 
			String databaseName, 
			String databaseUser, 
			String databasePassword) throws ObvitiaMobileException{
		PreparedStatement statement = null;
		Connection connection = null;
		ResultSet rs= null;
		String result = null;
		List<String> sizes = new ArrayList<String>();
		try{
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			// No ORDER BY is given, so the joined order is whatever order the view returns.
			statement = connection.prepareStatement("SELECT * FROM view_misterluck_tamanho");
			rs = statement.executeQuery();
			// Every row's first column is collected before the count is checked.
			while(rs.next())
				sizes.add(rs.getString(1));
			// Sizes are returned only when exactly three are configured
			if(sizes.size() == 3)
				result = sizes.get(0) + "|" + sizes.get(1) + "|" + sizes.get(2);
		}catch(SQLException e){
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}catch(NumberFormatException e){
			
		}finally{
			try {
				if(rs != null) rs.close();
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}
		
		return result;
	}
	
	/**
	 * Builds printable receipt data for one entity and card. Lines whose unit price is 0 are left
	 * out, and quantities are summed per product line. All lines go into a single per-card group
	 * tagged with the card id passed in. After that, the company name is read from CFG_VIEW.
	 * Exceptions are passed to the caller unwrapped.
	 */
	public PrintRequestInformations getProductsToPrint(
			String ip, 
			String port, 
			String databaseName, 
			String databaseUser, 
			String databasePassword, 
			int entityId, 
			int cardId,  
			int totalPeople) throws SQLException, ClassNotFoundException{
		
		PreparedStatement statement = null;
		Connection connection = null;
		ResultSet rs = null;
		PrintRequestInformations printRequestInformations = new PrintRequestInformations();
		ProductsToPrintByCard productsToPrintByCard = new ProductsToPrintByCard();
		ProductsToPrint productsToPrint = null;
		try{
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			// The GROUP BY adds up QTDE for rows that match on every listed column. The lines are
			// ordered by card and description.
			statement = connection.prepareStatement("SELECT ID_ATEND, ENTROU_AS, DESCRICAO, UNITARIO, SUM(QTDE) AS QTDE FROM CUPOM_MISTERLUCK(?, ?, ?) WHERE UNITARIO <> 0 GROUP BY ID_ATEND, ID_MESA, ENTIDADE_PRIMARIA, ENTIDADE_SECUNDARIA, ID_CARTAO, CODFOR, DESCRICAO, DESCRICAO_ORDER, UNITARIO, ENTROU_AS, QTDE_PESSOAS, TIPO_VENDAS ORDER BY ID_CARTAO, DESCRICAO");
			statement.setInt(1, entityId);
			statement.setInt(2, cardId);
			statement.setInt(3, totalPeople);
			rs = statement.executeQuery();
			while(rs.next()){
				productsToPrint = new ProductsToPrint();
				productsToPrint.setDescription(rs.getString("DESCRICAO"));
				productsToPrint.setUnitPrice(rs.getDouble("UNITARIO"));
				productsToPrint.setQuantity(rs.getDouble("QTDE"));
				// Appends to the list held by the per-card object, one entry per grouped line.
				productsToPrintByCard.getProductsToPrint().add(productsToPrint);
				// On the last row, the filled card group is attached once. The attendance id and
				// start time come from that row. With no rows, no card group is added and the
				// attendance fields stay unset.
				if(rs.isLast()){
					productsToPrintByCard.setCardId(cardId);
					printRequestInformations.getProductsToPrintByCards().add(productsToPrintByCard);
					printRequestInformations.setAtendId(rs.getInt("ID_ATEND"));
					printRequestInformations.setStartDate(rs.getTimestamp("ENTROU_AS"));
				}	
			}
			// Runs on the same connection after the receipt rows are read. With no CFG_VIEW row,
			// the company name stays unset.
			statement = connection.prepareStatement("SELECT EMPRESA FROM CFG_VIEW");
			rs = statement.executeQuery();
			if(rs.next()) printRequestInformations.setCompanyName(rs.getString("EMPRESA"));
		}catch(SQLException e){
			// These catch blocks rethrow the same exception unchanged; only the finally block adds
			// cleanup.
			throw e; 
		} catch (ClassNotFoundException e) {
			throw e; 
		}finally{
			try {
				if(rs != null) rs.close();
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw e; 
			}
		}

		return printRequestInformations;
	}
	
	/**
	 * Fills Settings from the first CFG row and then from the user's employee row. Either part
	 * keeps the Settings defaults when its query returns no row.
	 */
	public Settings getSettings(String ip, 
			String port, 
			String databaseName, 
			String databaseUser, 
			String databasePassword,
			int userId) throws SQLException, ClassNotFoundException{
		PreparedStatement statement = null;
		Connection connection = null;
		ResultSet rs = null;
		Settings settings = new Settings();
		try{
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			// Every CFG field read below must be in this column list, or reading it fails as an
			// SQLException.
			statement = connection.prepareStatement("SELECT TAXA_GARCON, ENTIDADE_PRIMARIA, ENTIDADE_SECUNDARIA, MISTERLUCK_TAMANHO_FONTE_GRUPO, PRECO_MAIOR_PRECO_INDIVIDUAL, MISTERLUCK_OPERA_CODIGO, MISTERLUCK_MOSTRA_ITENS_LISTA, MISTERLUCK_MOSTRA_GRUPOS_LISTA, MISTERLUCK_DIGITA_CARTAO, MISTERLUCK_DIGITA_QTDE_PESSOAS, MISTERLUCK_SOMENTE_COMANDA FROM CFG");
			rs = statement.executeQuery();
			// Only the first CFG row is used.
			if(rs.next()){
				settings.setServiceRate(rs.getInt("TAXA_GARCON"));
				settings.setMajorEntity(rs.getString("ENTIDADE_PRIMARIA"));
				settings.setMinorEntity(rs.getString("ENTIDADE_SECUNDARIA"));
				settings.setFontGroupSize(rs.getInt("MISTERLUCK_TAMANHO_FONTE_GRUPO"));
				settings.setProportionalValueCriteria(rs.getInt("PRECO_MAIOR_PRECO_INDIVIDUAL"));
				settings.setPerformsWithCode(rs.getBoolean("MISTERLUCK_OPERA_CODIGO"));
				settings.setEnableItemList(rs.getBoolean("MISTERLUCK_MOSTRA_ITENS_LISTA"));
				settings.setEnableGroupList(rs.getBoolean("MISTERLUCK_MOSTRA_GRUPOS_LISTA"));
				settings.setSelectCardToSent(rs.getBoolean("MISTERLUCK_DIGITA_CARTAO"));
				settings.setHasPeopleQuantity(rs.getBoolean("MISTERLUCK_DIGITA_QTDE_PESSOAS"));
				settings.setEnableOnlyCommand(rs.getBoolean("MISTERLUCK_SOMENTE_COMANDA"));
			}
			// The transfer and close-account permissions come from this user's own
			// FUNCIONARIOS_TABLE row.
			statement = connection.prepareStatement("SELECT MISTERLUCK_TRANSFERENCIA, MISTERLUCK_FECHAR_CONTA FROM FUNCIONARIOS_TABLE WHERE ID_FUNC = ?");
			statement.setInt(1, userId);
			rs = statement.executeQuery();
			if(rs.next()){
				settings.setEnableTransferingMajorEntity(rs.getBoolean("MISTERLUCK_TRANSFERENCIA"));
				settings.setEnableCloseCard(rs.getInt("MISTERLUCK_FECHAR_CONTA"));
			}
			
		}catch(SQLException e){
			throw e; 
		} catch (ClassNotFoundException e) {
			throw e; 
		}finally{
			try {
				if(rs != null) rs.close();
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw e; 
			}
		}
		return settings;
	}
	
	/**
	 * Finds the attendance of an entity with STATUS 'A' and lists each card of that attendance
	 * with its net total, returned by a payment-schema function. An entity with no matching rows,
	 * or whose last row has attendance id 0, raises UNAVAILABLE_ENTITY.
	 */
	public List<PayCardVO> findCardPayment( String ip, 
											String port, 
											String databaseName,
											String databaseUser, 
											String databasePassword, 
											int entityId) throws ObvitiaMobileException{
	

		Connection connection = null;
		PreparedStatement statement = null; 
		Integer codeAtend = 0;
		List<PayCardVO> listCards = new ArrayList<PayCardVO>();
		try{
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			// The entity filter and the STATUS 'A' filter are applied to the output of the
			// set-returning function.
			statement = connection.prepareStatement("SELECT * FROM MISTERLUCK_MESAS() WHERE ID_ENT = ? AND STATUS = 'A'");
			statement.setInt(1, entityId);
			ResultSet rs = statement.executeQuery();
			
			// Walks every row and keeps the ID_ATEND of the last one.
			while(rs.next()){
				codeAtend = rs.getInt("ID_ATEND");
			}
			
			// A value of zero means no row was found, or the last row held attendance 0. Either
			// way the lookup stops here.
			if(codeAtend == 0){
				throw new ObvitiaMobileException(ResponseCodeConstants.UNAVAILABLE_ENTITY, new Exception(ResponseCodeConstants.UNAVAILABLE_ENTITY));
			}
			
			// The payment function returns one row per card of that attendance.
			statement = connection.prepareStatement("SELECT * FROM PAGTO_MOBILE.MISTERLUCK_PAGTO_LISTAES(?)");
			statement.setInt(1, codeAtend);
			rs = statement.executeQuery();
			
			
			while(rs.next()){
				PayCardVO pcVO = new PayCardVO();
				pcVO.setIdCard(rs.getInt("ID_CARTAO"));
				pcVO.setAtendId(codeAtend);
				pcVO.setTotalPrice(rs.getDouble("TOTAL_LIQUIDO"));
				listCards.add(pcVO);
			}
			
		}catch(SQLException e){
			// The connection is still in auto-commit mode here. Whether the rollback succeeds or
			// throws, the caller gets the generic code wrapping the original SQLException.
			try {
				if(connection != null) connection.rollback();
			} catch (SQLException e1) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			try {
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}
		
		return listCards;
		
	}
	
	/**
	 * Passes the entity selection as JSON to a payment function and lists each returned attendance
	 * with its net total.
	 */
	public List<PayCardVO> findCardPaymentOnlyCommand(	String ip, 
														String port, 
														String databaseName,
														String databaseUser, 
														String databasePassword, 
														String jsonEntity) throws ObvitiaMobileException{
	
		Integer codeAtend = 0;	
		Connection connection = null;
		PreparedStatement statement = null; 
		List<PayCardVO> listCards = new ArrayList<PayCardVO>();
		try{
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			// The text parameter is cast to json on the server. Invalid JSON fails as an
			// SQLException.
			statement = connection.prepareStatement("select * from PAGTO_MOBILE.misterluck_pagto_listaes_somentecomanda(to_json(?::json))");
			statement.setString(1, jsonEntity);
			ResultSet rs = statement.executeQuery();
			
			while(rs.next()){
				PayCardVO pcVO = new PayCardVO();
				// Every entry gets the fixed card id 999999. The attendance id comes from the
				// function's ID column.
				pcVO.setIdCard(999999);
				pcVO.setAtendId(rs.getInt("ID"));
				pcVO.setTotalPrice(rs.getDouble("TOTAL_LIQUIDO"));
				listCards.add(pcVO);
			}
			
		}catch(SQLException e){
			try {
				if(connection != null) connection.rollback();
			} catch (SQLException e1) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			try {
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}
		
		return listCards;
		
	}
	
	/**
	 * Lists every payment condition from VIEW_FORMAPAGTOMOBILE with its nature, payment and credit
	 * types, and a transaction flag that is false when NULL.
	 */
	public List<ConditionPaymentVO> getAllConditionsPayment(String ip, 
			String port, 
			String databaseName, 
			String databaseUser, 
			String databasePassword) throws ObvitiaMobileException{
		Connection connection = null;
		PreparedStatement statement = null; 
		ResultSet rs = null;
		List<ConditionPaymentVO> listConditionsPayment = new ArrayList<ConditionPaymentVO>();
		try{
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			// COALESCE turns a NULL TRANSACIONA_XPAGO into false, so getBoolean never has to
			// interpret a NULL here.
			statement = connection.prepareStatement(" SELECT ID_PAGTO, DESCRICAO, COALESCE(TRANSACIONA_XPAGO,FALSE) AS TRANSACIONA_XPAGO, NATUREZA, PAYMENTTYPE,CREDITTYPE FROM VIEW_FORMAPAGTOMOBILE ");  
			rs = statement.executeQuery();
			while(rs.next()){
				ConditionPaymentVO cp = new ConditionPaymentVO();
				cp.setId_payment(rs.getInt("ID_PAGTO"));
				cp.setDescription_payment(rs.getString("DESCRICAO"));
				
				// Descriptions are cut to 16 characters
				if(cp.getDescription_payment().length() > 16){
					// A 20-character description keeps only its first 16 characters. Shorter ones
					// are left as they are.
					String dsc = cp.getDescription_payment().substring(0, 16);
					cp.setDescription_payment(dsc);
				}
				cp.setNatureza(rs.getInt("NATUREZA"));
				// The flag comes from the COALESCE column alias, so it is never NULL.
				cp.setTransaction_xpay(rs.getBoolean("TRANSACIONA_XPAGO"));
				// PostgreSQL folds unquoted names to lowercase, and pgjdbc matches column labels
				// without regard to case. That is why "paymentType" finds PAYMENTTYPE.
				cp.setPaymentType(rs.getString("paymentType"));
				cp.setCreditType(rs.getString("credittype"));
				listConditionsPayment.add(cp);
			 }
			
			
		}catch(SQLException e){
			try {
				if(connection != null) connection.rollback();
			} catch (SQLException e1) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			try {
				if(rs != null) rs.close();
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}
		return listConditionsPayment;
	}
	
	
	/**
	 * Runs two payment-schema functions in one transaction. The first settles the account using
	 * the attendance JSON, the card JSON, the waiter id, the tax id text and a JSON parameter. The
	 * second closes the waiter's pending payment transaction. If either fails, both are rolled
	 * back.
	 */
	public void sendPayment(String ip, 
							String port, 
							String databaseName,
							String databaseUser, 
							String databasePassword,
							String cardIdGson, 
                            String pid_atend,
                            int pid_garcom,
                            String cpfCnpf,
                            String parameter) throws ObvitiaMobileException{
		
		Connection connection = null;
		PreparedStatement statement = null; 

		try{
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			connection.setAutoCommit(false);
			// The attendance JSON is bound first and the card JSON second, the reverse of their
			// order in this method's parameter list.
			statement = connection.prepareStatement("SELECT * FROM PAGTO_MOBILE.MISTERLUCK_PAGTO_BAIXAR_COMANDAS(to_json(?::json),to_json(?::json),?,?,to_json(?::json))" );
			statement.setString(1,pid_atend);
			statement.setString(2,cardIdGson);
			statement.setInt(3,  pid_garcom);
			statement.setString(4,cpfCnpf);
			statement.setString(5,parameter);
			statement.execute();
			// Runs on the same connection, so its work is part of the same commit.
			PreparedStatement statement2 = connection.prepareStatement("SELECT * FROM  pagto_mobile.misterluck_pagto_transacao_encerrar(?)");
			statement2.setInt(1,  pid_garcom);
			statement2.execute();
			connection.commit();
		}catch(SQLException e){
			try {
				if(connection != null) connection.rollback();
			} catch (SQLException e1) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			try {
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}
		
	}
	
	/**
	 * Records one payment entry for a waiter through a payment-schema function, in its own
	 * transaction. The entry carries the attendance and card JSON, the payment condition, and the
	 * received and settled amounts.
	 */
	public void insertPayment(String ip, 
			String port, 
			String databaseName,
			String databaseUser, 
			String databasePassword,
			int pid_garcom,    
            String atendIdGson,
            String cardIdGson,
            Integer id_ConditionPayment,
            Double vlReceived,
            Double vlDownloaded
			) throws ObvitiaMobileException{
		Connection connection = null;
		PreparedStatement statement = null; 
		try{
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			connection.setAutoCommit(false);
			
			// The amounts are cast to NUMERIC(10, 2) on the server, so 7.125 is stored as 7.13.
			statement = connection.prepareStatement("SELECT * FROM pagto_mobile.misterluck_pagto_transacao_inserir(?,to_json(?::json),to_json(?::json),?,(? :: NUMERIC(10, 2)),(? :: NUMERIC(10, 2)))" );
			statement.setInt(1,  pid_garcom);
			statement.setString(2,atendIdGson);
			statement.setString(3, cardIdGson);
			// The Integer and Double arguments are unboxed on binding. A null one throws
			// NullPointerException, which no catch block handles.
			statement.setInt(4,  id_ConditionPayment);
			statement.setDouble(5, vlReceived);
			statement.setDouble(6, vlDownloaded);
			statement.execute();
			
			connection.commit();
			
		}catch(SQLException e){
			try {
				if(connection != null) connection.rollback();
			} catch (SQLException e1) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			try {
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}	
	}
	
	/**
	 * Removes one payment condition from the waiter's open payment transaction. Open transactions
	 * are rows with status 0 in atend_mobile_pagto_transacao1. If none exists, the method throws
	 * with code "2004" and makes no change.
	 */
	public void deletePayment(String ip, 
			String port, 
			String databaseName,
			String databaseUser, 
			String databasePassword,
			int idConditionPayment,
			int pid_garcom) throws ObvitiaMobileException{
		Connection connection = null;
		PreparedStatement statement = null; 
		try{
			connection = getConnection(ip, port, databaseName, databaseUser, databasePassword);
			connection.setAutoCommit(false);
			// Lists the user's transaction rows whose status is 0.
			statement = connection.prepareStatement("\n" +
											"select  * FROM pagto_mobile.atend_mobile_pagto_transacao1 where status = 0 and id_user = ?");
			statement.setInt(1, pid_garcom);
			ResultSet rs = statement.executeQuery();
			boolean openPayment = false; Integer id_transaction1 = 0; 
			// With several open rows, the ID_TRANSACAO1 of the last one read is used.
			while(rs.next()){
				id_transaction1 = rs.getInt("ID_TRANSACAO1");
				openPayment = true;
			}
			// Closed early because the variable is checked again in finally. Closing an already
			// closed JDBC statement has no effect.
			rs.close(); statement.close();
			
			// The "2004" exception is not an SQLException, so no rollback is attempted. Nothing
			// has been written at this point.
			if(!openPayment){
				throw new ObvitiaMobileException("2004", new Exception("2004"));
			}
			
			// Both values are embedded as quoted literals. For example, transaction 12 and
			// condition 3 give the arguments '12' and '3'.
			PreparedStatement statementDelete = connection.prepareStatement("select * from pagto_mobile.misterluck_pagto_transacao_excluir('"+id_transaction1+"','"+idConditionPayment+"')");
			statementDelete.execute(); statementDelete.close();
			
			connection.commit();
		}catch(SQLException e){
			try {
				if(connection != null) connection.rollback();
			} catch (SQLException e1) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		} catch (ClassNotFoundException e) {
			throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
		}finally{
			try {
				if(statement != null) statement.close();
				if(connection != null) connection.close();
			} catch (SQLException e) {
				throw new ObvitiaMobileException(ResponseCodeConstants.GENERIC_ERROR, e); 
			}
		}
		
	}
}
