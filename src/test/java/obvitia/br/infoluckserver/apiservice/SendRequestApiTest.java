/*
 * Builds an order body with SendRequestApi.processRequest from six items and reads back its item,
 * remark and combo-answer arrays as slash-joined strings. The items are two plain ones of product
 * 10, then two combos of product 11, each followed by a complement under the combo's token.
 */
package obvitia.br.infoluckserver.apiservice;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvitia.br.infoluckmobile.util.JSONUtil;
import obvitia.br.infoluckmobile.vo.ItemVO;
import obvitia.br.infoluckmobile.vo.RemarkVO;
import obvitia.br.infoluckserver.vo.ProductQuestionVO;

/** The order body AddItemActivity posts: item sequences, remarks tied to them and combo answers. */
@RunWith(RobolectricTestRunner.class)
public class SendRequestApiTest {

    @Test
    public void itemsAreNumberedPerProductAndCombosKeepTheirAnswersApart() {
        RemarkVO bacon = new RemarkVO(3, "BACON", "BACON EXTRA", true, 4.5, false);
        // Worked: product 10 gets seqitem 1 then 2, and combo 11 gets 1 (TK) then 2 (TL).
        // Complements 2 and 3 stay out of pjsonitem and appear in pjsonresposta under id 11 with
        // their combo's seqitem. Their total is price times quantity: 1.5 x 2 = 3 and 0 x 1 = 0.
        List<ItemVO> items = Arrays.asList(
                item(10, 22.0, 1, new ArrayList<>(), false, false, "0"),
                item(10, 22.0, 2, new ArrayList<>(Arrays.asList(bacon)), false, false, "0"),
                item(11, 24.0, 1, new ArrayList<>(), true, false, "TK"),
                item(2, 1.5, 2, new ArrayList<>(), false, true, "TK"),
                item(11, 24.0, 1, new ArrayList<>(), true, false, "TL"),
                item(3, 0.0, 1, new ArrayList<>(), false, true, "TL"));

        JsonObject body = JsonParser.parseString(new SendRequestApi().processRequest("127.0.0.1", "5432", "infoluck",
                "obvitia", "obvitia", JSONUtil.serializeObject(items), 4, 8, 1, true, "t", null, null, 2,
                "202612170000000000000001")).getAsJsonObject();

        assertEquals("202612170000000000000001", body.get("pid_transacao").getAsString());
        assertEquals("", body.get("pnome_cliente").getAsString());
        assertEquals("[10/1/0, 10/2/0, 11/1/TK, 11/2/TL]", lines(body, "pjsonitem", "id_produto", "seqitem", "token"));
        // BACON is attached to the second product-10 item, so its remark carries seqitem 2 and the
        // remark's value 4.5.
        assertEquals("[10/2/3/true/4.5]", lines(body, "pjsonobs", "id_produto", "seqitem", "id_obs", "selecao", "valor"));
        assertEquals("[11/2/1/2/3/TK, 11/3/2/1/0/TL]", lines(body, "pjsonresposta", "id", "id_produto", "seqitem", "qtde", "total", "token"));

        // An item list holding only a code yields the answer 1900 instead of a body.
        assertEquals("1900", new SendRequestApi().processRequest("127.0.0.1", "5432", "infoluck", "obvitia", "obvitia",
                "[{\"code\":10}]", 4, 8, 1, true, "t", "", "", 0, "202612170000000000000002"));
    }

    private static ItemVO item(int code, double price, double quantity, List<RemarkVO> remarks, boolean combo,
                               boolean complement, String token) {
        return new ItemVO(code, "P" + code, "PRODUTO " + code, price, remarks, "", 0, quantity, String.valueOf(code), 0.0,
                0L, new ArrayList<ProductQuestionVO>(), combo, complement, token);
    }

    /**
     * Joins the chosen keys of each element of one array with slashes, e.g. 10/2/0 for id_produto,
     * seqitem and token.
     */
    private static String lines(JsonObject body, String list, String... keys) {
        List<String> lines = new ArrayList<>();
        body.getAsJsonArray(list).forEach(element -> {
            List<String> values = new ArrayList<>();
            for (String key : keys) {
                values.add(element.getAsJsonObject().get(key).getAsString());
            }
            lines.add(String.join("/", values));
        });
        return lines.toString();
    }
}
