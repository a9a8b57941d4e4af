/*
 * Calls ValidatePassword directly after reloading the sample restaurant, once with a malformed
 * password and once with a wrong database login.
 */
package obvitia.br.infoluckserver.service;

import static org.junit.Assert.assertEquals;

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

/** The manager password paths the menu's password dialog does not take (see InitialMenuActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class ValidatePasswordTest {

    @Test
    public void aPasswordThatIsNoNumberOrCannotBeCheckedOpensNothing() throws Exception {
        TestRestaurant.open(RuntimeEnvironment.getApplication());
        ValidatePassword service = new ValidatePassword();
        // A password containing a letter, 12a4, is answered with the code 2007.
        assertEquals("2007", service.processRequest(HOST, PORT, DATABASE, USER, PASSWORD, "12a4"));
        // Here the database login fails (password errada) while the manager password is numeric,
        // and the answer is 1900.
        assertEquals("1900", service.processRequest(HOST, PORT, DATABASE, USER, "errada", "1234"));
    }
}
