package com.welvetix.zoopandroidsdk.commons;

/**
 * Built-in data of the SDK: the SQL of its SQLite database (ZoopAPIDBOpenHelper, schema version 5)
 * and the default parameter rows (APIParameters).
 *
 * The SQL strings are run by Extras.executeSQLScriptFromString, which splits them at ';'. So every
 * statement ends with ';', no statement contains ';' or the word BEGIN (that word is reserved for
 * trigger bodies), and nothing follows the last ';'. In an upgrade a failing statement is only
 * logged and the rest still run; in the creation it stops the script.
 */
public final class Resources {

    private Resources() {
    }

    private static final String CREATE_TABLE_ZOOP_PARAMETERS =
            // One row per parameter name and set. setId null marks the global set. vdate is the
            // timestamp of the value, compared as text with "? > vdate" when default or server rows
            // are applied; rows inserted without one get '' so that any timestamp is newer.
            "CREATE TABLE IF NOT EXISTS ZoopParameters ("
                    + " name TEXT NOT NULL,"
                    + " value TEXT,"
                    + " setId TEXT,"
                    + " vdate TEXT DEFAULT '',"
                    + " endUserAccessType INTEGER NOT NULL DEFAULT 0"
                    + ");\n";

    private static final String CREATE_INDEX_ZOOP_PARAMETERS =
            // One row per name and set, the global set included (a plain UNIQUE would let any
            // number of rows with a null setId through). ZoopParameters inserts a row when its
            // update touched nothing; when a row exists but is newer than the incoming value, that
            // insert then fails (it is only logged) and the newer value stays.
            "CREATE UNIQUE INDEX IF NOT EXISTS ZoopParametersNameSetId"
                    + " ON ZoopParameters (name, ifnull(setId, ''));\n";

    private static final String DELETE_DUPLICATE_ZOOP_PARAMETERS =
            // Keeps the oldest row of each name and set, which is the one reads have been returning.
            "DELETE FROM ZoopParameters WHERE rowid NOT IN"
                    + " (SELECT min(rowid) FROM ZoopParameters GROUP BY name, ifnull(setId, ''));\n";

    private static final String CREATE_TABLE_LOG =
            // Rows of ZLog. id orders the rows and delimits the batches that are sent and deleted.
            // vdate keeps milliseconds, as ZLog reads it back with strftime('%Y-%m-%d %H:%M:%f').
            "CREATE TABLE IF NOT EXISTS Log ("
                    + " id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " vdate TEXT NOT NULL DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')),"
                    + " logId INTEGER,"
                    + " logType INTEGER,"
                    + " text TEXT,"
                    + " textExtra TEXT,"
                    + " numberExtra INTEGER"
                    + ");\n";

    /**
     * Creates the database (onCreate): tables ZoopParameters and Log.
     */
    public static final String zoopapi_template_sql =
            CREATE_TABLE_ZOOP_PARAMETERS
                    + CREATE_INDEX_ZOOP_PARAMETERS
                    + CREATE_TABLE_LOG;

    /**
     * Upgrade of a version 3 (or earlier) database. The layouts of versions 1 to 4 are not known
     * here, and ZoopAPIDBOpenHelper runs only this script for such a file (not the 4 to 5 one after
     * it), so it brings any earlier layout to the current one: missing tables are created, missing
     * columns added (adding a column that exists fails harmlessly), duplicate parameter rows
     * removed and the unique index created.
     */
    public static final String zoopapi_template_upgrade_sql =
            CREATE_TABLE_ZOOP_PARAMETERS
                    + "ALTER TABLE ZoopParameters ADD COLUMN setId TEXT;\n"
                    + "ALTER TABLE ZoopParameters ADD COLUMN vdate TEXT DEFAULT '';\n"
                    + "ALTER TABLE ZoopParameters ADD COLUMN endUserAccessType INTEGER NOT NULL DEFAULT 0;\n"
                    + CREATE_TABLE_LOG
                    + "ALTER TABLE Log ADD COLUMN logType INTEGER;\n"
                    + "ALTER TABLE Log ADD COLUMN textExtra TEXT;\n"
                    + "ALTER TABLE Log ADD COLUMN numberExtra INTEGER;\n"
                    + DELETE_DUPLICATE_ZOOP_PARAMETERS
                    + CREATE_INDEX_ZOOP_PARAMETERS;

    /**
     * Upgrade of a version 4 database to version 5: one row per parameter name and set.
     */
    public static final String zoopapi_upgrade_from_version_4_to_version_5 =
            CREATE_TABLE_LOG
                    + DELETE_DUPLICATE_ZOOP_PARAMETERS
                    + CREATE_INDEX_ZOOP_PARAMETERS;

    /**
     * Timestamp of the default rows, in the layout of the server's "updated_at" so that both
     * compare correctly as text. A changed default needs a later timestamp here (and a new build
     * number, see api.Version), or the stored row keeps its value.
     */
    private static final String DEFAULTS_TIMESTAMP = "2025-01-01T00:00:00+00:00";

    /**
     * Default parameter rows, each {name, value, timestamp}, written once per build into the
     * global set. They are the parameters that the payment path reads without a default.
     *
     * Messages in the form "terminal#application|explanation" are split by ZoopTerminalException
     * and ZoopSessionHTTPJSONResponseException: the terminal part is at most 16 characters per
     * line (a '\n' starts the second line). The texts of 878236-878238 are joined with the commas
     * removed, so they contain none.
     */
    public static final String[][] APIParametersInitialization = {
            // Bluetooth link to the terminal (BluetoothSPPIOConnection)
            {"878179", "10", DEFAULTS_TIMESTAMP},       // seconds allowed for each connect attempt
            {"878463", "Conectando ao terminal. Tentativa [ATTEMPT_NUMBER] de [TOTAL_NUMBER_OF_ATTEMPTS]", DEFAULTS_TIMESTAMP},
            {"878202", "Terminal conectado via Bluetooth.", DEFAULTS_TIMESTAMP},

            // Bluetooth names accepted as card terminals (TerminalListManager); matched against
            // the whole name
            {"AS.regexTerminalsAccepted", "(?i)(PAX|PINPAD|MPOS|D1[0-9]{2}|D2[0-9]{2}).*", DEFAULTS_TIMESTAMP},

            // USB terminals: lists of accepted vendor and product ids (decimal, comma separated);
            // empty accepts none
            {"878485", "", DEFAULTS_TIMESTAMP},
            {"878486", "", DEFAULTS_TIMESTAMP},

            // Retries of the gateway connection (Connection)
            {"878235", "3", DEFAULTS_TIMESTAMP},
            {"878236", "TENTATIVA [ATTEMPT_NUMBER] DE [TOTAL_NUMBER_OF_ATTEMPTS]", DEFAULTS_TIMESTAMP},
            {"878237", "Sem resposta do servidor.", DEFAULTS_TIMESTAMP},
            {"878238", "Nova tentativa [ATTEMPT_NUMBER] de [TOTAL_NUMBER_OF_ATTEMPTS]...", DEFAULTS_TIMESTAMP},

            // Error messages, key 878457 + API error (ZoopTerminalException)
            {"9659458", "FALHA NA\nCONEXAO#Não foi possível conectar ao terminal|Verifique se o terminal está ligado e próximo e tente novamente.", DEFAULTS_TIMESTAMP},   // 8781001
            {"9659479", "BLUETOOTH\nDESLIGADO#Bluetooth desligado|Ligue o Bluetooth do aparelho e tente novamente.", DEFAULTS_TIMESTAMP},                                  // 8781022
            {"9659481", "TEMPO ESGOTADO#Tempo de conexão esgotado|O terminal não respondeu a tempo. Tente novamente.", DEFAULTS_TIMESTAMP},                                 // 8781024
            {"9659490", "TERMINAL USB#Terminal USB indisponível|Conecte o terminal USB, permita o acesso a ele e tente novamente.", DEFAULTS_TIMESTAMP},                    // 8781033
            // Fallbacks when no message exists for an error
            {"8781030", "Não foi possível concluir a operação", DEFAULTS_TIMESTAMP},
            {"8781031", "ERRO NA OPERACAO", DEFAULTS_TIMESTAMP},
            // Messages for response codes, key "878224" + code (ZoopSessionHTTPJSONResponseException)
            {"878224677810", "ERRO NA OPERACAO#Erro na operação|Não foi possível concluir a operação. Tente novamente.", DEFAULTS_TIMESTAMP},
            {"878224677811", "SEM RESPOSTA#Sem resposta do servidor|Verifique a conexão com a internet e tente novamente.", DEFAULTS_TIMESTAMP},

            // REST endpoint of the cardholder signature (ZoopTerminalTransaction); same path as
            // sessions.RequestInterface.addSignatureToReceipt
            {"zoopAddSignatureToReceiptEndpoint", "https://api.payments.example/v1/marketplaces/MARKETPLACE_ID/receipts/RECEIPT_ID", DEFAULTS_TIMESTAMP},
    };
}
