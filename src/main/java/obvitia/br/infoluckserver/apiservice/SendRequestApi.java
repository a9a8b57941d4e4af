/*
 * Turns a JSON array of ordered items into one JSON string for a save request, or returns a
 * generic error code. processRequest first parses each item and its remarks into ItemVO and
 * RemarkVO objects. It then numbers each non-complement item per product code and emits item and
 * remark rows for it. Next, it pairs each combo with its complement items through a shared token.
 * Finally, it wraps the three row lists, together with the transaction, entity, card, waiter,
 * client and people-count values, into a single JSONObject.
 */
package obvitia.br.infoluckserver.apiservice;

import com.google.gson.Gson;

import obvitia.br.infoluckmobile.exception.SaveExceptionUtil;
import obvitia.br.infoluckserver.constants.ResponseCodeConstants;
import obvitia.br.infoluckserver.vo.ItemToSaveVO;
import obvitia.br.infoluckserver.vo.ItemVO;
import obvitia.br.infoluckserver.vo.ProductQuestionVOSave;
import obvitia.br.infoluckserver.vo.RemarkToSaveVO;
import obvitia.br.infoluckserver.vo.RemarkVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendRequestApi
{
    /**
     * Returns the request body as a JSON string. If any step throws, it returns
     * ResponseCodeConstants.GENERIC_ERROR instead.
     */
    public String processRequest
    (
        String ip,
        String port,
        String databaseName,
        String databaseUser,
        String databasePassword,
        String items,
        int entityId,
        int cardId,
        int userId,
        Boolean isCriteriaIndividual,
        String transactionId,
        String clientName,
        String rg,
        int quantityPeople,
        String transactionIdSendRequest
    )
    {
        try
        {
            List<ItemVO> itemList = new ArrayList<>();

            // Wrapping the raw array under a "root" key lets JSONObject parse it. If items is not
            // a JSON array, or an element lacks any key read below, a JSONException is thrown and
            // handled by the catch blocks.
            JSONObject jObject            = new JSONObject("{\"root\":"+items+"}");
            JSONArray  jParentsItemsArray = jObject.getJSONArray("root");

            int x = 0;

            while (x < jParentsItemsArray.length())
            {
                ItemVO itemVO = new ItemVO();
                itemVO.setCode(jParentsItemsArray.getJSONObject(x).getInt("code"));
                itemVO.setShortDescription(jParentsItemsArray.getJSONObject(x).getString("shortDescription"));
                itemVO.setFullDescription(jParentsItemsArray.getJSONObject(x).getString("fullDescription"));
                itemVO.setPrice(jParentsItemsArray.getJSONObject(x).getDouble("price"));
                itemVO.setQuantity(jParentsItemsArray.getJSONObject(x).getDouble("quantity"));
                itemVO.setRemarkDescription(jParentsItemsArray.getJSONObject(x).getString("remarkDescription"));
                itemVO.setRemarkPrice(jParentsItemsArray.getJSONObject(x).getDouble("remarkPrice"));
                itemVO.setFractionalGroupId(jParentsItemsArray.getJSONObject(x).getLong("fractionalGroupId"));
                itemVO.setCodeGroupCaster(jParentsItemsArray.getJSONObject(x).getInt("codeGroupCaster"));
                itemVO.setIsGroupCaster(jParentsItemsArray.getJSONObject(x).getBoolean("isGroupCaster"));

                itemVO.setDependencyCombo(jParentsItemsArray.getJSONObject(x).getBoolean("isDependencyCombo"));
                itemVO.setCombo(jParentsItemsArray.getJSONObject(x).getBoolean("isCombo"));

                // The token is read only for combos and their complements; every other item gets
                // "0", which is also the token written on its item and remark rows.
                if (itemVO.isCombo() || itemVO.isDependencyCombo())
                {
                    itemVO.setTokenCombo(jParentsItemsArray.getJSONObject(x).getString("tokenCombo"));
                }
                else
                {
                    itemVO.setTokenCombo("0");
                }

                itemVO.setDependencyCombo(jParentsItemsArray.getJSONObject(x).getBoolean("isDependencyCombo"));

                List<RemarkVO> remarkList = new ArrayList<>();

                // Each item must carry a "remarkList" array, which may be empty.
                JSONArray  jRemarkObjectsArray = jParentsItemsArray.getJSONObject(x).getJSONArray("remarkList");

                int y = 0;

                while (y < jRemarkObjectsArray.length())
                {
                    RemarkVO remarkVO = new RemarkVO();
                    remarkVO.setCode(jRemarkObjectsArray.getJSONObject(y).getInt("code"));
                    remarkVO.setShortDescription(jRemarkObjectsArray.getJSONObject(y).getString("shortDescription"));
                    remarkVO.setFullDescription(jRemarkObjectsArray.getJSONObject(y).getString("fullDescription"));
                    remarkVO.setIncluded(jRemarkObjectsArray.getJSONObject(y).getBoolean("isIncluded"));
                    remarkVO.setPrice(jRemarkObjectsArray.getJSONObject(y).getDouble("price"));
                    remarkVO.setDefault(jRemarkObjectsArray.getJSONObject(y).getBoolean("isDefault"));

                    remarkList.add(remarkVO);

                    y = y + 1;
                }

                itemVO.setRemarkList(remarkList);

                itemList.add(itemVO);

                x = x + 1;
            }

            // itemSequences counts occurrences per product code, and comboSequences maps a combo
            // token to the sequence its combo row received.
            Gson gson = new Gson();

            //Sequencia de cada item por codigo de produto
            Map<Integer, Integer> itemSequences = new HashMap<>();
            //Sequencia de cada combo pelo seu token
            Map<String, Integer> comboSequences = new HashMap<>();

            List<ItemToSaveVO> itemsToSaveList = new ArrayList<>();
            List<RemarkToSaveVO> remarkToSaveList = new ArrayList<>();

            for (ItemVO m : itemList)
            {
                // Combo complements are left out of the item and remark rows; they appear only in
                // the product-question list built below.
                if (!m.isDependencyCombo())
                {
                    // Example: items with codes 10, 10 and 20 get seqitem 1, 2 and 1 in that
                    // order.
                    if (itemSequences.containsKey(m.getCode()))
                    {
                        itemSequences.put(m.getCode(), itemSequences.get(m.getCode()) + 1);
                    }
                    else
                    {
                        itemSequences.put(m.getCode(), 1);
                    }

                    ItemToSaveVO itemToSaveVO = new ItemToSaveVO();
                    itemToSaveVO.setId_produto(m.getCode());
                    itemToSaveVO.setSeqitem(itemSequences.get(m.getCode()));
                    itemToSaveVO.setQtde(m.getQuantity());
                    itemToSaveVO.setObs_valor(m.getRemarkPrice());
                    itemToSaveVO.setObs(m.getRemarkDescription());
                    itemToSaveVO.setId_garcom(userId);
                    itemToSaveVO.setId_cartao(cardId);
                    itemToSaveVO.setRodizio(m.getIsGroupCaster());
                    itemToSaveVO.setUnit(m.getPrice());
                    itemToSaveVO.setToken(m.getTokenCombo());
                    itemsToSaveList.add(itemToSaveVO);
                    // Records the combo row's sequence under its token, so that complements found
                    // later point at the same row.
                    if (m.isCombo())
                    {
                        comboSequences.put(m.getTokenCombo(), itemSequences.get(m.getCode()));
                    }

                    // Each remark row repeats the item's token, product code and sequence, which
                    // is what links it to the item row just added.
                    for (RemarkVO rmk : m.getRemarkList())
                    {
                        RemarkToSaveVO remarkToSaveVO = new RemarkToSaveVO();
                        remarkToSaveVO.setToken(m.getTokenCombo());
                        remarkToSaveVO.setId_produto(m.getCode());
                        remarkToSaveVO.setSeqitem(itemSequences.get(m.getCode()));
                        remarkToSaveVO.setId_obs(rmk.getCode());
                        remarkToSaveVO.setValor(rmk.getPrice());
                        remarkToSaveVO.setSelecao(rmk.isIncluded());
                        remarkToSaveList.add(remarkToSaveVO);
                    }
                }
            }

            //<editor-fold desc="Montando os combos">
            ProductQuestionVOSave productQuestionVO = new ProductQuestionVOSave();
            // For every combo, the whole item list is scanned again for complements, so the work
            // grows with the square of the item count.
            List<ProductQuestionVOSave> listProductQuestionVO = new ArrayList<>();

            for (ItemVO m : itemList)
            {
                //Se o item atual for combo entao busco pelos itens internos deste combo
                if (m.isCombo())
                {
                    //Separando o token da composicao para poder trazer todos os itens daquela composicao
                    String token = m.getTokenCombo();
                    Integer idCombo = m.getCode();

                    //Buscando a lista de complementos dos combos
                    for (ItemVO mm : itemList)
                    {
                        //Se o item for complemento de combo e o token for igual ao token buscado acima
                        if (mm.isDependencyCombo() && token.equalsIgnoreCase(mm.getTokenCombo()))
                        {
                            productQuestionVO = new ProductQuestionVOSave();
                            productQuestionVO.setId_produto(mm.getCode());
                            productQuestionVO.setId(idCombo);
                            // Example: if combo 50 with token "abc" received seqitem 1, each
                            // complement with token "abc" is written with id 50 and seqitem 1.
                            productQuestionVO.setSeqitem(comboSequences.get(token));
                            productQuestionVO.setQtde(mm.getQuantity());
                            productQuestionVO.setUnitario(mm.getPrice());
                            productQuestionVO.setObs(mm.getRemarkDescription());
                            productQuestionVO.setToken(token);

                            // Example: qtde 2 at unitario 3.5 gives total 7.0; a unit price of 0
                            // or less gives a total of 0.
                            if (productQuestionVO.getUnitario() > 0)
                            {
                                productQuestionVO.setTotal(productQuestionVO.getQtde() * productQuestionVO.getUnitario());
                            }
                            else
                            {
                                productQuestionVO.setTotal(0D);
                            }

                            //So salva o complemento se ao menos um dos identificadores estiver preenchido
                            if (productQuestionVO.getId() != null || productQuestionVO.getId_produto() != null)
                            {
                                listProductQuestionVO.add(productQuestionVO);
                            }
                        }
                    }
                }
            }
            //</editor-fold>

            //Validando rg e nome do cliente
            rg = rg == null ? "" : rg;
            clientName = clientName == null ? "" : clientName;

            // rg and clientName have been replaced with "" when null, so these keys always hold a
            // string.
            JSONObject jParentObject = new JSONObject();
            jParentObject.put( "pid_transacao",         transactionIdSendRequest  );
            jParentObject.put( "pid_ent",               entityId                  );
            jParentObject.put( "pid_cartao",            cardId                    );
            jParentObject.put( "pid_garcom",            userId                    );
            jParentObject.put( "pie_rg",                rg                        );
            jParentObject.put( "pnome_cliente",         clientName                );
            jParentObject.put( "pqtd_pessoas",          quantityPeople            );

            // Gson's output is parsed back into org.json arrays so the lists nest as real JSON
            // arrays rather than as quoted strings.
            jParentObject.put( "pjsonitem",      new JSONArray(gson.toJson(itemsToSaveList)));
            jParentObject.put( "pjsonobs",       new JSONArray(gson.toJson(remarkToSaveList)));
            jParentObject.put( "pjsonresposta",  new JSONArray(gson.toJson(listProductQuestionVO)));

            return jParentObject.toString();
        }
        catch (JSONException e)
        {
            // Both handlers only record the exception and then fall through to the error return.
            SaveExceptionUtil.save(e);
        }
        catch (Exception e)
        {
            SaveExceptionUtil.save(e);
        }

        // Reached only when an exception was caught; the success path returns inside the try
        // block.
        return ResponseCodeConstants.GENERIC_ERROR;
    }
}
