/*
 * Reloads the sample restaurant and asks GetProductSizes for its sizes. The seed's three come back
 * joined as P|M|G, and once a fourth size is inserted the service answers null.
 */
package obvitia.br.infoluckserver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static obvitia.br.infoluckmobile.TestRestaurant.DATABASE;
import static obvitia.br.infoluckmobile.TestRestaurant.HOST;
import static obvitia.br.infoluckmobile.TestRestaurant.PASSWORD;
import static obvitia.br.infoluckmobile.TestRestaurant.PORT;
import static obvitia.br.infoluckmobile.TestRestaurant.USER;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obvitia.br.infoluckmobile.TestRestaurant;

@RunWith(RobolectricTestRunner.class)
public class GetProductSizesTest {

    @Test
    public void sizesAreSentOnlyWhenExactlyThreeAreConfigured() throws Exception {
        TestRestaurant.open(RuntimeEnvironment.getApplication());
        GetProductSizes service = new GetProductSizes();
        assertEquals("P|M|G", service.processRequest(HOST, PORT, DATABASE, USER, PASSWORD));
        // value runs executeQuery, which needs a result set, hence RETURNING. Reloading the schema
        // in open removes this extra size for any later test that opens the database.
        TestRestaurant.value("INSERT INTO tamanho (id_tamanho, sigla, descricao, ordem) VALUES (?, ?, ?, ?) RETURNING sigla",
                4, "GG", "GIGANTE", 4);
        assertNull(service.processRequest(HOST, PORT, DATABASE, USER, PASSWORD));
    }
}
