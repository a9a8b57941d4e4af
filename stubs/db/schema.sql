-- Stand-in for the restaurant back office's database.
--
-- The waiter app reaches the back office's PostgreSQL database over JDBC
-- (infoluckserver/dao/DatabaseHelper.java, "DH" below) and, for orders, through a small web
-- service that writes into the same tables. This file is a plain replacement written from what
-- those callers read and write; it is not the back office's own schema.
--
-- Rules kept throughout:
--  * every name unquoted and lower case (the DAO's upper-case SQL folds to lower case);
--  * integer (never smallint) parameters for values bound with setInt, json (never jsonb) for
--    values passed as to_json(?::json);
--  * no two tables joined under SELECT * / O.* share a column the DAO reads from the second one
--    (OBS has no selecao/valor/padrao; PRODUTO_PERGUNTA has no id_produto/valor/id_obs/
--    observacao/id_resposta, and ATIVO lives only on PRODUTO_RESPOSTA);
--  * no restrictive foreign key points at atend_mobile from outside the item tables, because the
--    DAO deletes open attendances (DH transferProducts);
--  * line price everywhere = unitario * qtde + obs_valor + sum(produto_obs.valor) of the selected
--    remarks (the DAO's own formula, DH getItemsFromCard) -> function atend_item_total().
--
-- Status letters (chosen here; the DAO itself only uses 'A' and 'E'):
--  atend_mobile.status  'A' open, 'F' handed to the cashier queue, 'P' paid and closed
--  entidade.status      'A' open (has an open attendance), 'E' free
-- RAISE messages are for the waiter (Portuguese). The order function also puts the app's code
-- (2004 table, 2000 card, 2005 card in use, 1900 other) in the DETAIL field for the web service.

SET client_min_messages = warning;

CREATE SCHEMA pagto_mobile;

CREATE SEQUENCE atend_mobile_seq;

---------------------------------------------------------------------------------------------------
-- Settings and people
---------------------------------------------------------------------------------------------------

-- One row; the DAO reads the first. taxa_garcon is the service charge in percent.
CREATE TABLE cfg (
    id_cfg                          integer PRIMARY KEY DEFAULT 1 CHECK (id_cfg = 1),
    empresa                         varchar(60) NOT NULL,
    taxa_garcon                     integer NOT NULL DEFAULT 10 CHECK (taxa_garcon BETWEEN 0 AND 100),
    entidade_primaria               varchar(20) NOT NULL DEFAULT 'MESA',
    entidade_secundaria             varchar(20) NOT NULL DEFAULT 'COMANDA',
    misterluck_tamanho_fonte_grupo  integer NOT NULL DEFAULT 14,
    preco_maior_preco_individual    integer NOT NULL DEFAULT 1,   -- 1 = price each fraction on its own
    misterluck_opera_codigo         boolean NOT NULL DEFAULT true,
    misterluck_mostra_itens_lista   boolean NOT NULL DEFAULT false,
    misterluck_mostra_grupos_lista  boolean NOT NULL DEFAULT false,
    misterluck_digita_cartao        boolean NOT NULL DEFAULT true,
    misterluck_digita_qtde_pessoas  boolean NOT NULL DEFAULT false,
    misterluck_somente_comanda      boolean NOT NULL DEFAULT false
);

-- Company name printed on the bill (DH getProductsToPrint).
CREATE VIEW cfg_view AS
    SELECT c.empresa, c.taxa_garcon, c.entidade_primaria, c.entidade_secundaria FROM cfg c;

-- Waiters. id_func is the officer id used everywhere as userId / pid_garcom.
CREATE TABLE garcom (
    id_func integer PRIMARY KEY,
    nome    varchar(40) NOT NULL
);

-- Per-user permissions. misterluck_fechar_conta: 1 = close through the cashier queue,
-- anything else = take payment on the device.
CREATE TABLE funcionarios_table (
    id_func                    integer PRIMARY KEY,
    misterluck_fechar_conta    integer NOT NULL DEFAULT 1,
    misterluck_transferencia   boolean NOT NULL DEFAULT false
);

-- Managers; SENHA is bound with setInt, so it must be an integer.
CREATE TABLE gerente (
    id_gerente serial PRIMARY KEY,
    nome       varchar(40) NOT NULL,
    senha      integer NOT NULL
);

---------------------------------------------------------------------------------------------------
-- Menu
---------------------------------------------------------------------------------------------------

CREATE TABLE grupo (
    id_grupo  integer PRIMARY KEY CHECK (id_grupo > 0),  -- -1 is the app's favourites group
    descricao varchar(40) NOT NULL,
    dsc_short varchar(20),
    icone     integer NOT NULL DEFAULT 0,
    rodizio   boolean NOT NULL DEFAULT false,
    imagem    bytea
);

-- Sizes offered by the P/M/G boxes; a sized product's codfor is its number plus the sigla.
CREATE TABLE tamanho (
    id_tamanho integer PRIMARY KEY,
    sigla      varchar(3) NOT NULL UNIQUE,
    descricao  varchar(20) NOT NULL,
    ordem      integer NOT NULL
);

-- The DAO (DH:392) reads codfor with getInt for products that answer a type-2 question, so
-- those products need digits-only codes.
CREATE TABLE produto (
    id_produto         integer PRIMARY KEY CHECK (id_produto > 0),  -- negated for favourites
    codfor             varchar(20) NOT NULL UNIQUE,
    descricao          varchar(60) NOT NULL,
    dsc_short          varchar(30) NOT NULL,
    venda              numeric(10,2) NOT NULL DEFAULT 0,
    id_grupo           integer NOT NULL REFERENCES grupo,
    id_grupo_rodizio   integer REFERENCES grupo,
    id_tamanho         integer REFERENCES tamanho,
    meia               boolean NOT NULL DEFAULT false,
    combo              boolean NOT NULL DEFAULT false,
    combo_qtde_itens   integer NOT NULL DEFAULT 0,
    desmembrar_qtde    boolean NOT NULL DEFAULT false,
    permite_fracionar  boolean NOT NULL DEFAULT false,
    favorito           boolean NOT NULL DEFAULT false,
    envia_mobile       boolean NOT NULL DEFAULT true,
    ativo              boolean NOT NULL DEFAULT true
);

-- One row per sellable product.
CREATE VIEW produto_view AS
    SELECT p.id_produto, p.codfor, p.dsc_short, p.descricao, p.venda, p.meia, p.combo,
           p.combo_qtde_itens, p.desmembrar_qtde, p.id_grupo_rodizio, p.permite_fracionar,
           p.favorito, p.id_grupo, p.envia_mobile, p.id_tamanho
      FROM produto p
     WHERE p.ativo;

-- Remarks. No columns named selecao/valor/padrao (they would shadow PRODUTO_OBS's under O.*).
CREATE TABLE obs (
    id_obs    integer PRIMARY KEY,
    dsc_full  varchar(60) NOT NULL,
    dsc_short varchar(30)
);

-- Remarks offered for a product: selecao = included at first, valor = extra price,
-- padrao = comes by default.
CREATE TABLE produto_obs (
    id_produto integer NOT NULL REFERENCES produto,
    id_obs     integer NOT NULL REFERENCES obs,
    selecao    boolean NOT NULL DEFAULT false,
    valor      numeric(10,2) NOT NULL DEFAULT 0,
    padrao     boolean NOT NULL DEFAULT false,
    PRIMARY KEY (id_produto, id_obs)
);

-- Composition: the products that make up id_produto_final.
CREATE TABLE produto_compos (
    id_produto_final integer NOT NULL REFERENCES produto,
    id_produto       integer NOT NULL REFERENCES produto,
    qtde             integer NOT NULL DEFAULT 1,
    PRIMARY KEY (id_produto_final, id_produto)
);

-- Questions. tipo: 0 free-text answer, 1 standard remark (obs), 2 product (combo complement).
CREATE TABLE produto_pergunta (
    id_pergunta integer PRIMARY KEY,
    descricao   varchar(60) NOT NULL,
    tipo        integer NOT NULL CHECK (tipo IN (0, 1, 2)),
    resp_min    integer NOT NULL DEFAULT 0,
    resp_max    integer NOT NULL DEFAULT 1
);

CREATE TABLE produto_resposta (
    id_resposta integer PRIMARY KEY,
    id_pergunta integer NOT NULL REFERENCES produto_pergunta,
    id_produto  integer REFERENCES produto,   -- tipo 2
    id_obs      integer REFERENCES obs,       -- tipo 1
    observacao  varchar(60) NOT NULL,
    valor       numeric(10,2) NOT NULL DEFAULT 0,
    ativo       boolean NOT NULL DEFAULT true
);

CREATE TABLE produto_versus_pergunta (
    id_produto  integer NOT NULL REFERENCES produto,
    id_pergunta integer NOT NULL REFERENCES produto_pergunta,
    seq         integer NOT NULL DEFAULT 1,
    PRIMARY KEY (id_produto, id_pergunta)
);

-- Products of one group (or of the rodizio group) sent to the devices, in display order.
CREATE FUNCTION mobile_listar_produtos(pid_grupo integer)
RETURNS SETOF produto_view
LANGUAGE sql STABLE AS $$
    SELECT v.*
      FROM produto_view v
     WHERE (v.id_grupo = pid_grupo OR v.id_grupo_rodizio = pid_grupo)
       AND v.envia_mobile
     ORDER BY v.dsc_short, v.id_produto;
$$;

-- The three size labels, in display order (the DAO's query has no ORDER BY).
CREATE VIEW view_misterluck_tamanho AS
    SELECT t.sigla FROM tamanho t ORDER BY t.ordem;

---------------------------------------------------------------------------------------------------
-- Tables (entidade) and cards (cartao)
---------------------------------------------------------------------------------------------------

CREATE TABLE entidade (
    id_ent             integer PRIMARY KEY,
    descricao          varchar(20) NOT NULL,
    status             char(1) NOT NULL DEFAULT 'E' CHECK (status IN ('A', 'E')),
    quantidade_pessoas integer NOT NULL DEFAULT 0,
    bloqueado          boolean NOT NULL DEFAULT false
);

-- Must hold card 0 ("no card") and, for no-card mode, every table number.
CREATE TABLE cartao (
    id_cartao integer PRIMARY KEY,
    descricao varchar(20) NOT NULL,
    bloqueado boolean NOT NULL DEFAULT false
);

---------------------------------------------------------------------------------------------------
-- Attendances (one open per table), their lines and remarks
---------------------------------------------------------------------------------------------------

CREATE TABLE atend_mobile (
    id_atend      integer PRIMARY KEY DEFAULT nextval('atend_mobile_seq'),
    data          date NOT NULL DEFAULT current_date,
    dh_inicio     timestamp NOT NULL DEFAULT localtimestamp,
    dh_fim        timestamp,
    id_ent        integer NOT NULL REFERENCES entidade,
    status        char(1) NOT NULL DEFAULT 'A' CHECK (status IN ('A', 'F', 'P')),
    coduse        integer,
    fechar_conta  boolean NOT NULL DEFAULT false,
    nome_cliente  varchar(60),
    rg            varchar(20)
);
ALTER SEQUENCE atend_mobile_seq OWNED BY atend_mobile.id_atend;
CREATE UNIQUE INDEX atend_mobile_um_aberto_por_mesa ON atend_mobile (id_ent) WHERE status = 'A';

-- Complements of a combo (answers of type 2) are lines of their own, linked to the combo line by
-- id_atend_item_combo, normally with unitario 0.
CREATE TABLE atend_mobile_item (
    id_atend_item        serial PRIMARY KEY,
    id_atend             integer NOT NULL REFERENCES atend_mobile,
    id_cartao            integer NOT NULL DEFAULT 0,
    id_produto           integer NOT NULL REFERENCES produto,
    seqitem              integer NOT NULL DEFAULT 1,
    qtde                 numeric(10,3) NOT NULL DEFAULT 1,
    unitario             numeric(10,2) NOT NULL DEFAULT 0,   -- without remark prices
    obs_valor            numeric(10,2) NOT NULL DEFAULT 0,
    obs                  varchar(200),
    id_garcom            integer,
    rodizio              boolean NOT NULL DEFAULT false,
    token                varchar(40),
    id_atend_item_combo  integer REFERENCES atend_mobile_item ON DELETE CASCADE,
    data                 date NOT NULL DEFAULT current_date,
    hora                 time(0) NOT NULL DEFAULT localtime(0)
);
CREATE INDEX atend_mobile_item_atend ON atend_mobile_item (id_atend);
CREATE INDEX atend_mobile_item_cartao ON atend_mobile_item (id_cartao);

-- Remarks chosen on a line; selecao = false records a removed ingredient.
CREATE TABLE atend_item_obs (
    id_atend_item integer NOT NULL REFERENCES atend_mobile_item ON DELETE CASCADE,
    id_obs        integer NOT NULL REFERENCES obs,
    selecao       boolean NOT NULL DEFAULT true,
    valor         numeric(10,2) NOT NULL DEFAULT 0,
    PRIMARY KEY (id_atend_item, id_obs)
);

-- Log. No foreign keys: DH cancelItem writes the item id and deletes the item right after.
CREATE TABLE historico (
    id_historico  serial PRIMARY KEY,
    historico     text NOT NULL,
    data          date NOT NULL DEFAULT current_date,
    hora          time(0) NOT NULL DEFAULT localtime(0),
    id_atend      integer,
    id_atend_item integer,
    id_user       integer,
    impresso      char(1) NOT NULL DEFAULT 'N'
);

-- Order ids (pid_transacao) already stored by the order web service, so that a re-sent order is
-- answered 208 and not stored twice. Written in the same transaction as the order.
CREATE TABLE atend_mobile_transacao (
    pid_transacao varchar(40) PRIMARY KEY,
    id_atend      integer NOT NULL,
    dh            timestamp NOT NULL DEFAULT localtimestamp
);

-- Attendances handed to the cashier (DH closeRequest / sendToQueue). No FK to atend_mobile.
CREATE TABLE fila_caixa (
    id_fila      serial PRIMARY KEY,
    id_atend     integer NOT NULL,
    id_ent       integer NOT NULL,
    id_user      integer,
    fechar_conta boolean NOT NULL DEFAULT false,
    dh           timestamp NOT NULL DEFAULT localtimestamp,
    processado   boolean NOT NULL DEFAULT false
);

-- Bill prints asked for from a device (DH printRequest). No FK to atend_mobile.
CREATE TABLE fila_impressao (
    id_impressao  serial PRIMARY KEY,
    id_atend      integer NOT NULL,
    id_ent        integer NOT NULL,
    id_user       integer,
    qtde_pessoas  integer NOT NULL DEFAULT 0,
    dh            timestamp NOT NULL DEFAULT localtimestamp,
    impresso      boolean NOT NULL DEFAULT false
);

-- Price of one line: unitario * qtde + obs_valor + prices of its selected remarks.
CREATE FUNCTION atend_item_total(pid_atend_item integer)
RETURNS numeric
LANGUAGE sql STABLE AS $$
    SELECT ami.unitario * ami.qtde + ami.obs_valor
           + coalesce((SELECT sum(po.valor)
                         FROM atend_item_obs aio
                         JOIN produto_obs po ON po.id_produto = ami.id_produto AND po.id_obs = aio.id_obs
                        WHERE aio.id_atend_item = ami.id_atend_item AND aio.selecao), 0)
      FROM atend_mobile_item ami
     WHERE ami.id_atend_item = pid_atend_item;
$$;

-- Usable tables; status 'A' with the open attendance id when one is open.
CREATE FUNCTION misterluck_mesas()
RETURNS TABLE (id_ent integer, descricao varchar, status char(1), id_atend integer,
               quantidade_pessoas integer)
LANGUAGE sql STABLE AS $$
    SELECT e.id_ent, e.descricao,
           (CASE WHEN am.id_atend IS NULL THEN 'E' ELSE 'A' END)::char(1),
           am.id_atend, e.quantidade_pessoas
      FROM entidade e
      LEFT JOIN atend_mobile am ON am.id_ent = e.id_ent AND am.status = 'A'
     WHERE NOT e.bloqueado
     ORDER BY e.id_ent;
$$;

-- Usable cards, free or in use.
CREATE FUNCTION entidade_secundaria()
RETURNS TABLE (id_cartao integer, descricao varchar)
LANGUAGE sql STABLE AS $$
    SELECT c.id_cartao, c.descricao FROM cartao c WHERE NOT c.bloqueado ORDER BY c.id_cartao;
$$;

-- Stores one order. Called by the DAO (DH saveRequest, 8 arguments) and meant for the order web
-- service, which also passes pjsonresposta (combo complements). Returns the attendance id.
--  pjsonitem     [{"id_produto","seqitem","qtde","obs_valor","obs","id_garcom","rodizio","unit","token"}]
--  pjsonobs      [{"id_produto","seqitem","id_obs","valor","selecao"}]
--  pjsonresposta [{"id_produto","id" (combo product),"seqitem","qtde","unitario","obs","token"}]
-- unitario = unit when > 0, else the product's price (the DAO always sends unit 0). The web service
-- (pjsonresposta given) sends the app's own unit price, which is 0 for the parts of a composition.
CREATE FUNCTION misterluck_insere_atendimento_mobile(
    pid_ent integer, pid_cartao integer, pid_garcom integer, pie_rg varchar,
    pnome_cliente varchar, pjsonitem json, pjsonobs json, pqtd_pessoas integer,
    pjsonresposta json DEFAULT NULL)
RETURNS integer
LANGUAGE plpgsql AS $$
DECLARE
    v_atend     integer;
    v_ent       integer;
    v_ids       integer[] := '{}';
    v_id        integer;
    v_combo     integer;
    v_venda     numeric;
    r           record;
BEGIN
    IF NOT EXISTS (SELECT 1 FROM misterluck_mesas() m WHERE m.id_ent = pid_ent) THEN
        RAISE EXCEPTION 'MESA % NAO DISPONIVEL', pid_ent USING DETAIL = '2004';
    END IF;
    IF coalesce(pid_cartao, 0) <> 0 THEN
        IF NOT EXISTS (SELECT 1 FROM entidade_secundaria() c WHERE c.id_cartao = pid_cartao) THEN
            RAISE EXCEPTION 'COMANDA % NAO DISPONIVEL', pid_cartao USING DETAIL = '2000';
        END IF;
    END IF;

    -- Serialise orders on the same table.
    PERFORM 1 FROM entidade e WHERE e.id_ent = pid_ent FOR UPDATE;

    IF coalesce(pid_cartao, 0) <> 0 THEN
        SELECT am.id_ent INTO v_ent
          FROM atend_mobile am JOIN atend_mobile_item ami ON ami.id_atend = am.id_atend
         WHERE am.status = 'A' AND ami.id_cartao = pid_cartao AND am.id_ent <> pid_ent
         LIMIT 1;
        IF FOUND THEN
            RAISE EXCEPTION 'COMANDA % EM USO NA MESA %', pid_cartao, v_ent USING DETAIL = '2005';
        END IF;
    END IF;

    SELECT am.id_atend INTO v_atend FROM atend_mobile am WHERE am.id_ent = pid_ent AND am.status = 'A';
    IF v_atend IS NULL THEN
        INSERT INTO atend_mobile (id_ent, status, coduse, nome_cliente, rg)
        VALUES (pid_ent, 'A', pid_garcom, nullif(trim(pnome_cliente), ''), nullif(trim(pie_rg), ''))
        RETURNING id_atend INTO v_atend;
    ELSE
        UPDATE atend_mobile am
           SET nome_cliente = coalesce(nullif(trim(pnome_cliente), ''), am.nome_cliente),
               rg = coalesce(nullif(trim(pie_rg), ''), am.rg)
         WHERE am.id_atend = v_atend;
    END IF;
    UPDATE entidade e
       SET status = 'A',
           quantidade_pessoas = CASE WHEN coalesce(pqtd_pessoas, 0) > 0 THEN pqtd_pessoas
                                     ELSE e.quantidade_pessoas END
     WHERE e.id_ent = pid_ent;

    FOR r IN SELECT * FROM json_to_recordset(coalesce(pjsonitem, '[]'::json)) AS x(
                 id_produto integer, seqitem integer, qtde numeric, obs_valor numeric, obs varchar,
                 id_garcom integer, rodizio boolean, unit numeric, token varchar)
    LOOP
        SELECT p.venda INTO v_venda FROM produto p WHERE p.id_produto = abs(r.id_produto);
        IF NOT FOUND THEN
            RAISE EXCEPTION 'PRODUTO % NAO CADASTRADO', r.id_produto USING DETAIL = '1900';
        END IF;
        INSERT INTO atend_mobile_item (id_atend, id_cartao, id_produto, seqitem, qtde, unitario,
                                       obs_valor, obs, id_garcom, rodizio, token)
        VALUES (v_atend, coalesce(pid_cartao, 0), abs(r.id_produto), coalesce(r.seqitem, 1),
                coalesce(r.qtde, 1),
                CASE WHEN coalesce(r.unit, 0) > 0 OR pjsonresposta IS NOT NULL THEN coalesce(r.unit, 0) ELSE v_venda END,
                coalesce(r.obs_valor, 0), nullif(r.obs, ''), coalesce(r.id_garcom, pid_garcom),
                coalesce(r.rodizio, false), nullif(r.token, '0'))
        RETURNING id_atend_item INTO v_id;
        v_ids := v_ids || v_id;
    END LOOP;

    FOR r IN SELECT * FROM json_to_recordset(coalesce(pjsonobs, '[]'::json)) AS x(
                 id_produto integer, seqitem integer, id_obs integer, valor numeric, selecao boolean)
    LOOP
        SELECT ami.id_atend_item INTO v_id
          FROM atend_mobile_item ami
         WHERE ami.id_atend_item = ANY (v_ids)
           AND ami.id_produto = abs(r.id_produto) AND ami.seqitem = coalesce(r.seqitem, 1)
         ORDER BY ami.id_atend_item
         LIMIT 1;
        IF NOT FOUND THEN
            RAISE EXCEPTION 'OBSERVACAO % SEM ITEM % NO PEDIDO', r.id_obs, r.id_produto USING DETAIL = '1900';
        END IF;
        INSERT INTO atend_item_obs (id_atend_item, id_obs, selecao, valor)
        VALUES (v_id, r.id_obs, coalesce(r.selecao, true), coalesce(r.valor, 0))
        ON CONFLICT (id_atend_item, id_obs)
        DO UPDATE SET selecao = excluded.selecao, valor = excluded.valor;
    END LOOP;

    FOR r IN SELECT * FROM json_to_recordset(coalesce(pjsonresposta, '[]'::json)) AS x(
                 id_produto integer, id integer, seqitem integer, qtde numeric, unitario numeric,
                 obs varchar, token varchar)
    LOOP
        -- The combo line: same token first, else same product and seqitem.
        SELECT ami.id_atend_item INTO v_combo
          FROM atend_mobile_item ami
         WHERE ami.id_atend_item = ANY (v_ids) AND ami.id_atend_item_combo IS NULL
           AND ami.id_produto = abs(r.id)
         ORDER BY (ami.token IS NOT DISTINCT FROM nullif(r.token, '0')) DESC,
                  (ami.seqitem = r.seqitem) DESC, ami.id_atend_item
         LIMIT 1;
        IF NOT FOUND THEN
            RAISE EXCEPTION 'COMPLEMENTO % SEM COMBO % NO PEDIDO', r.id_produto, r.id USING DETAIL = '1900';
        END IF;
        IF NOT EXISTS (SELECT 1 FROM produto p WHERE p.id_produto = abs(r.id_produto)) THEN
            RAISE EXCEPTION 'PRODUTO % NAO CADASTRADO', r.id_produto USING DETAIL = '1900';
        END IF;
        INSERT INTO atend_mobile_item (id_atend, id_cartao, id_produto, seqitem, qtde, unitario,
                                       obs, id_garcom, token, id_atend_item_combo)
        VALUES (v_atend, coalesce(pid_cartao, 0), abs(r.id_produto), coalesce(r.seqitem, 1),
                coalesce(r.qtde, 1), greatest(coalesce(r.unitario, 0), 0), nullif(r.obs, ''),
                pid_garcom, nullif(r.token, '0'), v_combo);
    END LOOP;

    RETURN v_atend;
END;
$$;

-- The table's open lines (card 999999 = all cards), read-only. Products have dscordenacao 'A';
-- the service charge (cfg.taxa_garcon percent of the products) is one line 'B'.
CREATE FUNCTION encerra_comandas(pid_ent integer, pid_cartao integer)
RETURNS TABLE (id_atend_item integer, id_prod integer, nome_garcom varchar, id_cartao integer,
               dscordenacao varchar, dsc varchar, qtde numeric, unitario numeric, total numeric,
               hora time)
LANGUAGE sql STABLE AS $$
    WITH linhas AS (
        SELECT ami.id_atend_item, ami.id_produto, coalesce(g.nome, '')::varchar AS nome_garcom,
               ami.id_cartao, p.dsc_short, ami.qtde, ami.unitario,
               atend_item_total(ami.id_atend_item) AS total, ami.hora::time AS hora
          FROM atend_mobile am
          JOIN atend_mobile_item ami ON ami.id_atend = am.id_atend
          JOIN produto p ON p.id_produto = ami.id_produto
          LEFT JOIN garcom g ON g.id_func = ami.id_garcom
         WHERE am.id_ent = pid_ent AND am.status = 'A'
           AND (pid_cartao = 999999 OR ami.id_cartao = pid_cartao)
    ), taxa AS (
        SELECT coalesce((SELECT c.taxa_garcon FROM cfg c LIMIT 1), 0) AS pct
    )
    SELECT l.id_atend_item, l.id_produto, l.nome_garcom, l.id_cartao, 'A'::varchar, l.dsc_short,
           l.qtde, l.unitario, l.total, l.hora
      FROM linhas l
    UNION ALL
    SELECT 0, 0, ''::varchar, pid_cartao, 'B'::varchar,
           ('TAXA DE SERVICO ' || t.pct || '%')::varchar, 1::numeric,
           round(sum(l.total) * t.pct / 100.0, 2), round(sum(l.total) * t.pct / 100.0, 2),
           max(l.hora)
      FROM linhas l CROSS JOIN taxa t
     WHERE t.pct > 0
     GROUP BY t.pct
    HAVING round(sum(l.total) * t.pct / 100.0, 2) > 0;
$$;

-- Bill lines for printing (card 0 = all cards), read-only. unitario includes remark prices, so
-- the bill total is sum(qtde * unitario); the service charge is one more line.
CREATE FUNCTION cupom_misterluck(pid_ent integer, pid_cartao integer, pqtde_pessoas integer)
RETURNS TABLE (id_atend integer, id_mesa integer, entidade_primaria varchar,
               entidade_secundaria varchar, id_cartao integer, codfor varchar, descricao varchar,
               descricao_order varchar, unitario numeric, qtde numeric, entrou_as timestamp,
               qtde_pessoas integer, tipo_vendas varchar)
LANGUAGE sql STABLE AS $$
    WITH linhas AS (
        SELECT am.id_atend, am.id_ent, ami.id_cartao, p.codfor, p.descricao, ami.qtde,
               atend_item_total(ami.id_atend_item) AS total, am.dh_inicio,
               CASE WHEN coalesce(pqtde_pessoas, 0) > 0 THEN pqtde_pessoas
                    ELSE e.quantidade_pessoas END AS pessoas
          FROM atend_mobile am
          JOIN entidade e ON e.id_ent = am.id_ent
          JOIN atend_mobile_item ami ON ami.id_atend = am.id_atend
          JOIN produto p ON p.id_produto = ami.id_produto
         WHERE am.id_ent = pid_ent AND am.status = 'A'
           AND (coalesce(pid_cartao, 0) = 0 OR ami.id_cartao = pid_cartao)
    ), c AS (
        SELECT c.entidade_primaria, c.entidade_secundaria, c.taxa_garcon FROM cfg c LIMIT 1
    )
    SELECT l.id_atend, l.id_ent, c.entidade_primaria, c.entidade_secundaria, l.id_cartao,
           l.codfor, l.descricao, l.descricao,
           CASE WHEN l.qtde = 0 THEN 0 ELSE round(l.total / l.qtde, 2) END, l.qtde,
           l.dh_inicio, l.pessoas, 'P'::varchar
      FROM linhas l CROSS JOIN c
    UNION ALL
    SELECT min(l.id_atend), min(l.id_ent), c.entidade_primaria, c.entidade_secundaria, 999999,
           ''::varchar, ('TAXA DE SERVICO ' || c.taxa_garcon || '%')::varchar, 'ZZZ'::varchar,
           round(sum(l.total) * c.taxa_garcon / 100.0, 2), 1::numeric, min(l.dh_inicio),
           min(l.pessoas), 'S'::varchar
      FROM linhas l CROSS JOIN c
     WHERE c.taxa_garcon > 0
     GROUP BY c.entidade_primaria, c.entidade_secundaria, c.taxa_garcon
    HAVING round(sum(l.total) * c.taxa_garcon / 100.0, 2) > 0;
$$;

---------------------------------------------------------------------------------------------------
-- Functions with side effects
---------------------------------------------------------------------------------------------------

-- Hands the open attendance to the cashier queue (carrying fechar_conta) and frees the table on
-- the devices: afterwards it has no open attendance.
CREATE FUNCTION misterluck_enviafila(pid_atend integer, pid_user integer)
RETURNS integer
LANGUAGE plpgsql AS $$
DECLARE
    v_ent   integer;
    v_fecha boolean;
    v_fila  integer;
BEGIN
    SELECT am.id_ent, am.fechar_conta INTO v_ent, v_fecha
      FROM atend_mobile am WHERE am.id_atend = pid_atend AND am.status = 'A'
       FOR UPDATE;
    IF NOT FOUND THEN
        RAISE EXCEPTION 'Atendimento % não está aberto.', pid_atend;
    END IF;
    INSERT INTO fila_caixa (id_atend, id_ent, id_user, fechar_conta)
    VALUES (pid_atend, v_ent, pid_user, v_fecha)
    RETURNING id_fila INTO v_fila;
    UPDATE atend_mobile am SET status = 'F', dh_fim = localtimestamp WHERE am.id_atend = pid_atend;
    UPDATE entidade e SET status = 'E', quantidade_pessoas = 0 WHERE e.id_ent = v_ent;
    INSERT INTO historico (historico, id_atend, id_user)
    VALUES ('Atendimento ' || pid_atend || ' enviado ao caixa' ||
            CASE WHEN v_fecha THEN ' para fechamento' ELSE '' END, pid_atend, pid_user);
    RETURN v_fila;
END;
$$;

-- Queues a bill print for the table's open attendance. Argument order as the DAO binds it.
CREATE FUNCTION misterluck_imprimir_conta_celular(pid_ent integer, pid_user integer,
                                                  pqtde_pessoas integer)
RETURNS integer
LANGUAGE plpgsql AS $$
DECLARE
    v_atend integer;
    v_id    integer;
BEGIN
    SELECT am.id_atend INTO v_atend FROM atend_mobile am WHERE am.id_ent = pid_ent AND am.status = 'A';
    IF NOT FOUND THEN
        RAISE EXCEPTION 'Mesa % não possui conta em aberto.', pid_ent;
    END IF;
    IF coalesce(pqtde_pessoas, 0) > 0 THEN
        UPDATE entidade e SET quantidade_pessoas = pqtde_pessoas WHERE e.id_ent = pid_ent;
    END IF;
    INSERT INTO fila_impressao (id_atend, id_ent, id_user, qtde_pessoas)
    SELECT v_atend, pid_ent, pid_user, e.quantidade_pessoas FROM entidade e WHERE e.id_ent = pid_ent
    RETURNING id_impressao INTO v_id;
    RETURN v_id;
END;
$$;

-- Moves a table's open attendance to another table. When the destination is open too, the
-- lines join its attendance and the source attendance is removed. Returns the destination
-- attendance id.
CREATE FUNCTION misterluck_transfere_mesa(pid_atend integer, pid_ent_destino integer,
                                          pid_user integer)
RETURNS integer
LANGUAGE plpgsql AS $$
DECLARE
    v_origem  atend_mobile%ROWTYPE;
    v_destino integer;
    v_pessoas integer;
BEGIN
    SELECT * INTO v_origem FROM atend_mobile am WHERE am.id_atend = pid_atend AND am.status = 'A'
       FOR UPDATE;
    IF NOT FOUND THEN
        RAISE EXCEPTION 'Atendimento % não está aberto.', pid_atend;
    END IF;
    IF v_origem.id_ent = pid_ent_destino THEN
        RAISE EXCEPTION 'A mesa de destino é a mesma de origem (%).', pid_ent_destino;
    END IF;
    IF NOT EXISTS (SELECT 1 FROM misterluck_mesas() m WHERE m.id_ent = pid_ent_destino) THEN
        RAISE EXCEPTION 'Mesa % não disponível.', pid_ent_destino;
    END IF;
    PERFORM 1 FROM entidade e WHERE e.id_ent IN (v_origem.id_ent, pid_ent_destino)
      ORDER BY e.id_ent FOR UPDATE;

    SELECT am.id_atend INTO v_destino FROM atend_mobile am
     WHERE am.id_ent = pid_ent_destino AND am.status = 'A';
    IF FOUND THEN
        UPDATE atend_mobile_item ami SET id_atend = v_destino WHERE ami.id_atend = pid_atend;
        UPDATE atend_mobile am
           SET fechar_conta = am.fechar_conta OR v_origem.fechar_conta,
               nome_cliente = coalesce(am.nome_cliente, v_origem.nome_cliente),
               rg = coalesce(am.rg, v_origem.rg)
         WHERE am.id_atend = v_destino;
        DELETE FROM atend_mobile am WHERE am.id_atend = pid_atend;
    ELSE
        UPDATE atend_mobile am SET id_ent = pid_ent_destino WHERE am.id_atend = pid_atend;
        v_destino := pid_atend;
    END IF;

    SELECT e.quantidade_pessoas INTO v_pessoas FROM entidade e WHERE e.id_ent = v_origem.id_ent;
    UPDATE entidade e SET status = 'A', quantidade_pessoas = e.quantidade_pessoas + coalesce(v_pessoas, 0)
     WHERE e.id_ent = pid_ent_destino;
    UPDATE entidade e SET status = 'E', quantidade_pessoas = 0 WHERE e.id_ent = v_origem.id_ent;
    INSERT INTO historico (historico, id_atend, id_user)
    VALUES ('Transferência da mesa ' || v_origem.id_ent || ' para a mesa ' || pid_ent_destino ||
            ' (atendimento ' || pid_atend || ')', v_destino, pid_user);
    RETURN v_destino;
END;
$$;

---------------------------------------------------------------------------------------------------
-- Payments on the device (schema pagto_mobile)
---------------------------------------------------------------------------------------------------

-- Payment forms. id_pagto 3 is the app's change-giving form; natureza 5 allows paying more than
-- is due (change); transaciona_xpago true hands the payment to the card-terminal app;
-- paymenttype 'credit' asks for instalments.
CREATE TABLE formapagto (
    id_pagto          integer PRIMARY KEY,
    descricao         varchar(40) NOT NULL,
    natureza          integer NOT NULL DEFAULT 1,
    transaciona_xpago boolean NOT NULL DEFAULT false,
    paymenttype       varchar(20) NOT NULL DEFAULT '',
    credittype        varchar(30) NOT NULL DEFAULT '',
    envia_mobile      boolean NOT NULL DEFAULT true
);

CREATE VIEW view_formapagtomobile AS
    SELECT f.id_pagto, f.descricao, f.transaciona_xpago, f.natureza, f.paymenttype, f.credittype
      FROM formapagto f
     WHERE f.envia_mobile
     ORDER BY f.id_pagto;

-- A waiter's payment in progress (status 0 open, 1 finished, 2 abandoned) and its lines.
CREATE TABLE pagto_mobile.atend_mobile_pagto_transacao1 (
    id_transacao1 serial PRIMARY KEY,
    id_user       integer NOT NULL,
    status        integer NOT NULL DEFAULT 0 CHECK (status IN (0, 1, 2)),
    atend         json,
    cartoes       json,
    dh_inicio     timestamp NOT NULL DEFAULT localtimestamp,
    dh_fim        timestamp
);

CREATE TABLE pagto_mobile.atend_mobile_pagto_transacao2 (
    id_transacao2 serial PRIMARY KEY,
    id_transacao1 integer NOT NULL REFERENCES pagto_mobile.atend_mobile_pagto_transacao1 ON DELETE CASCADE,
    id_pagto      integer NOT NULL REFERENCES formapagto,
    vl_recebido   numeric(10,2) NOT NULL DEFAULT 0,
    vl_baixado    numeric(10,2) NOT NULL DEFAULT 0,
    dh            timestamp NOT NULL DEFAULT localtimestamp
);

-- Settled payments: header, forms used, and the amount settled per attendance and card.
CREATE TABLE pagto_mobile.atend_mobile_pagto (
    id_pagamento   serial PRIMARY KEY,
    id_garcom      integer,
    cpf_cnpj       varchar(20),
    valor_devido   numeric(10,2) NOT NULL,
    valor_recebido numeric(10,2) NOT NULL,
    valor_baixado  numeric(10,2) NOT NULL,
    id_transacao1  integer,
    dh             timestamp NOT NULL DEFAULT localtimestamp
);

CREATE TABLE pagto_mobile.atend_mobile_pagto_forma (
    id_pagamento     integer NOT NULL REFERENCES pagto_mobile.atend_mobile_pagto ON DELETE CASCADE,
    id_pagto         integer NOT NULL REFERENCES formapagto,
    valor_recebido   numeric(10,2) NOT NULL DEFAULT 0,
    valor_baixado    numeric(10,2) NOT NULL DEFAULT 0,
    paymenttype      varchar(20),
    credittype       varchar(30),
    installments     varchar(5),
    transaction_xpay boolean NOT NULL DEFAULT false
);

CREATE TABLE pagto_mobile.atend_mobile_pagto_cartao (
    id_pagamento integer NOT NULL REFERENCES pagto_mobile.atend_mobile_pagto ON DELETE CASCADE,
    id_atend     integer NOT NULL,   -- no FK: attendances may be removed by transfers
    id_cartao    integer NOT NULL,
    valor        numeric(10,2) NOT NULL
);

-- What each card of an open attendance still owes: its lines plus the service charge, less what
-- was already settled for that card. Only cards that owe something are listed.
CREATE FUNCTION pagto_mobile.misterluck_pagto_listaes(pid_atend integer)
RETURNS TABLE (id_cartao integer, total_produtos numeric, taxa_servico numeric,
               total_pago numeric, total_liquido numeric)
LANGUAGE sql STABLE AS $$
    WITH linhas AS (
        SELECT ami.id_cartao, sum(atend_item_total(ami.id_atend_item)) AS produtos
          FROM atend_mobile am
          JOIN atend_mobile_item ami ON ami.id_atend = am.id_atend
         WHERE am.id_atend = pid_atend AND am.status = 'A'
         GROUP BY ami.id_cartao
    ), pagos AS (
        SELECT pc.id_cartao, sum(pc.valor) AS valor
          FROM pagto_mobile.atend_mobile_pagto_cartao pc
         WHERE pc.id_atend = pid_atend
         GROUP BY pc.id_cartao
    ), c AS (
        SELECT l.id_cartao, round(l.produtos, 2) AS produtos,
               round(l.produtos * coalesce((SELECT cf.taxa_garcon FROM cfg cf LIMIT 1), 0) / 100.0, 2) AS taxa,
               coalesce(p.valor, 0) AS pago
          FROM linhas l LEFT JOIN pagos p ON p.id_cartao = l.id_cartao
    )
    SELECT c.id_cartao, c.produtos, c.taxa, c.pago, c.produtos + c.taxa - c.pago
      FROM c
     WHERE c.produtos + c.taxa - c.pago > 0
     ORDER BY c.id_cartao;
$$;

-- Only-command mode: one row per open attendance of the listed tables ([{"id_ent":n},...],
-- duplicates allowed) with what it still owes.
CREATE FUNCTION pagto_mobile.misterluck_pagto_listaes_somentecomanda(pjson json)
RETURNS TABLE (id integer, id_ent integer, total_liquido numeric)
LANGUAGE sql STABLE AS $$
    SELECT am.id_atend, am.id_ent, sum(l.total_liquido)
      FROM (SELECT DISTINCT (e.value ->> 'id_ent')::integer AS id_ent
              FROM json_array_elements(coalesce(pjson, '[]'::json)) e) x
      JOIN atend_mobile am ON am.id_ent = x.id_ent AND am.status = 'A'
     CROSS JOIN LATERAL pagto_mobile.misterluck_pagto_listaes(am.id_atend) l
     GROUP BY am.id_atend, am.id_ent
     ORDER BY am.id_ent;
$$;

-- Adds one payment line to the waiter's open payment (opening one if needed). An open payment
-- left over for other attendances is marked abandoned. Returns the id_transacao1.
CREATE FUNCTION pagto_mobile.misterluck_pagto_transacao_inserir(
    pid_user integer, patend json, pcartoes json, pid_pagto integer,
    pvl_recebido numeric, pvl_baixado numeric)
RETURNS integer
LANGUAGE plpgsql AS $$
DECLARE
    v_id integer;
BEGIN
    IF NOT EXISTS (SELECT 1 FROM formapagto f WHERE f.id_pagto = pid_pagto) THEN
        RAISE EXCEPTION 'Forma de pagamento % não cadastrada.', pid_pagto;
    END IF;
    IF coalesce(pvl_recebido, 0) <= 0 THEN
        RAISE EXCEPTION 'Informe um valor de pagamento maior que zero.';
    END IF;
    UPDATE pagto_mobile.atend_mobile_pagto_transacao1 t
       SET status = 2, dh_fim = localtimestamp
     WHERE t.id_user = pid_user AND t.status = 0
       AND (t.atend::jsonb IS DISTINCT FROM patend::jsonb OR t.cartoes::jsonb IS DISTINCT FROM pcartoes::jsonb);
    SELECT t.id_transacao1 INTO v_id FROM pagto_mobile.atend_mobile_pagto_transacao1 t
     WHERE t.id_user = pid_user AND t.status = 0 ORDER BY t.id_transacao1 DESC LIMIT 1;
    IF NOT FOUND THEN
        INSERT INTO pagto_mobile.atend_mobile_pagto_transacao1 (id_user, atend, cartoes)
        VALUES (pid_user, patend, pcartoes) RETURNING id_transacao1 INTO v_id;
    END IF;
    INSERT INTO pagto_mobile.atend_mobile_pagto_transacao2 (id_transacao1, id_pagto, vl_recebido, vl_baixado)
    VALUES (v_id, pid_pagto, pvl_recebido, coalesce(pvl_baixado, pvl_recebido));
    RETURN v_id;
END;
$$;

-- Removes the lines of one payment form from a payment in progress. Returns how many.
CREATE FUNCTION pagto_mobile.misterluck_pagto_transacao_excluir(pid_transacao1 integer, pid_pagto integer)
RETURNS integer
LANGUAGE plpgsql AS $$
DECLARE
    v_n integer;
BEGIN
    DELETE FROM pagto_mobile.atend_mobile_pagto_transacao2 t
     WHERE t.id_transacao1 = pid_transacao1 AND t.id_pagto = pid_pagto;
    GET DIAGNOSTICS v_n = ROW_COUNT;
    RETURN v_n;
END;
$$;

-- Settles the listed attendances' cards ([{"id_atend":n}], [{"id_cartao":n}], 999999 = all
-- cards) with the listed payments ([{"id_pagto","valor_recebido","valor_baixado",...}]). The
-- payments must cover what is due. An attendance with nothing left to pay is closed ('P') and
-- its table freed. Returns the id of the payment record.
CREATE FUNCTION pagto_mobile.misterluck_pagto_baixar_comandas(
    patend json, pcartoes json, pid_garcom integer, pcpf_cnpj varchar, ppagamentos json)
RETURNS integer
LANGUAGE plpgsql AS $$
DECLARE
    v_atends     integer[];
    v_cartoes    integer[];
    v_todos      boolean;
    v_devido     numeric := 0;
    v_recebido   numeric;
    v_baixado    numeric;
    v_pagamento  integer;
    v_atend      integer;
    v_ent        integer;
BEGIN
    SELECT array_agg(DISTINCT (e.value ->> 'id_atend')::integer) INTO v_atends
      FROM json_array_elements(coalesce(patend, '[]'::json)) e;
    SELECT array_agg(DISTINCT (e.value ->> 'id_cartao')::integer) INTO v_cartoes
      FROM json_array_elements(coalesce(pcartoes, '[]'::json)) e;
    IF v_atends IS NULL THEN
        RAISE EXCEPTION 'Nenhum atendimento informado para pagamento.';
    END IF;
    v_todos := v_cartoes IS NULL OR 999999 = ANY (v_cartoes);

    FOREACH v_atend IN ARRAY v_atends LOOP
        PERFORM 1 FROM atend_mobile am WHERE am.id_atend = v_atend AND am.status = 'A' FOR UPDATE;
        IF NOT FOUND THEN
            RAISE EXCEPTION 'Atendimento % não está aberto.', v_atend;
        END IF;
    END LOOP;

    SELECT coalesce(sum(l.total_liquido), 0) INTO v_devido
      FROM unnest(v_atends) a(id_atend)
     CROSS JOIN LATERAL pagto_mobile.misterluck_pagto_listaes(a.id_atend) l
     WHERE v_todos OR l.id_cartao = ANY (v_cartoes);
    IF v_devido <= 0 THEN
        RAISE EXCEPTION 'Não há valores pendentes para pagamento.';
    END IF;

    SELECT coalesce(sum(p.valor_recebido), 0), coalesce(sum(p.valor_baixado), 0)
      INTO v_recebido, v_baixado
      FROM json_to_recordset(coalesce(ppagamentos, '[]'::json))
           AS p(id_pagto integer, valor_recebido numeric, valor_baixado numeric);
    IF round(v_baixado, 2) < round(v_devido, 2) THEN
        RAISE EXCEPTION 'Pagamento insuficiente: devido R$ %, pago R$ %.',
            replace(to_char(v_devido, 'FM999999990.00'), '.', ','),
            replace(to_char(v_baixado, 'FM999999990.00'), '.', ',');
    END IF;

    INSERT INTO pagto_mobile.atend_mobile_pagto
           (id_garcom, cpf_cnpj, valor_devido, valor_recebido, valor_baixado, id_transacao1)
    VALUES (pid_garcom, nullif(nullif(trim(pcpf_cnpj), ''), '*'), v_devido, v_recebido, v_baixado,
            (SELECT max(t.id_transacao1) FROM pagto_mobile.atend_mobile_pagto_transacao1 t
              WHERE t.id_user = pid_garcom AND t.status = 0))
    RETURNING id_pagamento INTO v_pagamento;

    INSERT INTO pagto_mobile.atend_mobile_pagto_forma
           (id_pagamento, id_pagto, valor_recebido, valor_baixado, paymenttype, credittype,
            installments, transaction_xpay)
    SELECT v_pagamento, p.id_pagto, coalesce(p.valor_recebido, 0), coalesce(p.valor_baixado, 0),
           p."paymentType", p."creditType", p.installments, coalesce(p.transaction_xpay, false)
      FROM json_to_recordset(ppagamentos) AS p(id_pagto integer, valor_recebido numeric,
           valor_baixado numeric, "paymentType" varchar, "creditType" varchar,
           installments varchar, transaction_xpay boolean);

    INSERT INTO pagto_mobile.atend_mobile_pagto_cartao (id_pagamento, id_atend, id_cartao, valor)
    SELECT v_pagamento, a.id_atend, l.id_cartao, l.total_liquido
      FROM unnest(v_atends) a(id_atend)
     CROSS JOIN LATERAL pagto_mobile.misterluck_pagto_listaes(a.id_atend) l
     WHERE v_todos OR l.id_cartao = ANY (v_cartoes);

    FOREACH v_atend IN ARRAY v_atends LOOP
        IF NOT EXISTS (SELECT 1 FROM pagto_mobile.misterluck_pagto_listaes(v_atend)) THEN
            UPDATE atend_mobile am SET status = 'P', dh_fim = localtimestamp
             WHERE am.id_atend = v_atend RETURNING am.id_ent INTO v_ent;
            UPDATE entidade e SET status = 'E', quantidade_pessoas = 0 WHERE e.id_ent = v_ent;
        END IF;
    END LOOP;
    RETURN v_pagamento;
END;
$$;

-- Marks the waiter's open payments finished. Returns how many.
CREATE FUNCTION pagto_mobile.misterluck_pagto_transacao_encerrar(pid_user integer)
RETURNS integer
LANGUAGE plpgsql AS $$
DECLARE
    v_n integer;
BEGIN
    UPDATE pagto_mobile.atend_mobile_pagto_transacao1 t
       SET status = 1, dh_fim = localtimestamp
     WHERE t.id_user = pid_user AND t.status = 0;
    GET DIAGNOSTICS v_n = ROW_COUNT;
    RETURN v_n;
END;
$$;
