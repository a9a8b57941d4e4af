-- Sample restaurant for the stand-in back office database (loaded by start.sh --seed).
-- Waiters 1 ANA (closes through the cashier), 2 BRUNO (takes payment on the device),
-- 3 CARLA (no transfers), 4 DIEGO (no permissions row, so not listed); manager MARCOS, password 1234.
-- Tables 1-9 usable, 10 blocked; cards 0 (no card) and 1-29 usable, 30 blocked.
-- Open at load time (stored through misterluck_insere_atendimento_mobile):
--   table 1: card 5 and card 6;  table 2: card 7;  table 3: no card (card 0).

INSERT INTO cfg (empresa, taxa_garcon, entidade_primaria, entidade_secundaria,
                 misterluck_tamanho_fonte_grupo, preco_maior_preco_individual,
                 misterluck_opera_codigo, misterluck_mostra_itens_lista,
                 misterluck_mostra_grupos_lista, misterluck_digita_cartao,
                 misterluck_digita_qtde_pessoas, misterluck_somente_comanda)
VALUES ('CANTINA DO PORTO', 10, 'MESA', 'COMANDA', 14, 1, true, false, false, true, true, false);

INSERT INTO garcom (id_func, nome) VALUES (1, 'ANA'), (2, 'BRUNO'), (3, 'CARLA'), (4, 'DIEGO');
INSERT INTO funcionarios_table (id_func, misterluck_fechar_conta, misterluck_transferencia)
VALUES (1, 1, true), (2, 2, true), (3, 1, false);
INSERT INTO gerente (nome, senha) VALUES ('MARCOS', 1234);

INSERT INTO grupo (id_grupo, descricao, dsc_short, icone, rodizio, imagem) VALUES
  (1, 'BEBIDAS', 'BEBIDAS', 1, false,
   decode('iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==', 'base64')),
  (2, 'LANCHES', 'LANCHES', 2, false, NULL),
  (3, 'PIZZAS', 'PIZZAS', 3, false, NULL),
  (4, 'PORCOES', 'PORCOES', 4, false, NULL),
  (5, 'COMBOS', 'COMBOS', 5, false, NULL),
  (6, 'SOBREMESAS', NULL, 6, false, NULL);          -- nothing sent to mobile: not listed

INSERT INTO tamanho (id_tamanho, sigla, descricao, ordem) VALUES
  (1, 'P', 'PEQUENA', 1), (2, 'M', 'MEDIA', 2), (3, 'G', 'GRANDE', 3);

INSERT INTO produto (id_produto, codfor, descricao, dsc_short, venda, id_grupo, id_tamanho,
                     meia, combo, combo_qtde_itens, permite_fracionar, favorito, envia_mobile) VALUES
  (1,  '1',   'REFRIGERANTE LATA',         'REFRI LATA',    6.00, 1, NULL, false, false, 0, false, true,  true),
  (2,  '2',   'SUCO DE LARANJA 500ML',     'SUCO LARANJA',  9.00, 1, NULL, false, false, 0, false, false, true),
  (3,  '3',   'AGUA MINERAL 500ML',        'AGUA',          4.00, 1, NULL, false, false, 0, false, false, true),
  (10, '10',  'X-BURGUER',                 'X-BURGUER',    22.00, 2, NULL, false, false, 0, false, true,  true),
  (11, '11',  'X-SALADA',                  'X-SALADA',     24.00, 2, NULL, false, false, 0, false, false, true),
  (20, '20P', 'PIZZA CALABRESA PEQUENA',   'CALABRESA P',  35.00, 3, 1,    true,  false, 0, true,  false, true),
  (21, '20M', 'PIZZA CALABRESA MEDIA',     'CALABRESA M',  45.00, 3, 2,    true,  false, 0, true,  false, true),
  (22, '20G', 'PIZZA CALABRESA GRANDE',    'CALABRESA G',  55.00, 3, 3,    true,  false, 0, true,  false, true),
  (30, '30',  'BATATA FRITA',              'BATATA FRITA', 18.00, 4, NULL, false, false, 0, false, false, true),
  (40, '40',  'COMBO BURGUER BATATA BEBIDA', 'COMBO BURGUER', 38.00, 5, NULL, false, true, 1, false, false, true),
  (50, '50',  'PUDIM',                     'PUDIM',        10.00, 6, NULL, false, false, 0, false, false, false);

INSERT INTO obs (id_obs, dsc_full, dsc_short) VALUES
  (1, 'TOMATE', NULL), (2, 'CEBOLA', NULL), (3, 'BACON EXTRA', 'BACON'),
  (4, 'MAL PASSADO', NULL), (5, 'AO PONTO', NULL), (6, 'BEM PASSADO', NULL),
  (7, 'COM GELO', NULL), (8, 'BORDA RECHEADA', 'BORDA');

-- selecao = included at first, padrao = comes by default, valor = extra price.
INSERT INTO produto_obs (id_produto, id_obs, selecao, valor, padrao) VALUES
  (11, 1, true, 0, true), (11, 2, true, 0, true),
  (10, 3, false, 4.00, false), (11, 3, false, 4.00, false),
  (1, 7, false, 0, false),
  (20, 8, false, 6.00, false), (21, 8, false, 8.00, false), (22, 8, false, 10.00, false);

INSERT INTO produto_compos (id_produto_final, id_produto, qtde) VALUES (40, 10, 1), (40, 30, 1);

INSERT INTO produto_pergunta (id_pergunta, descricao, tipo, resp_min, resp_max) VALUES
  (1, 'PONTO DA CARNE', 1, 1, 1),
  (2, 'ESCOLHA A BEBIDA', 2, 1, 1);
INSERT INTO produto_resposta (id_resposta, id_pergunta, id_produto, id_obs, observacao, valor, ativo) VALUES
  (1, 1, NULL, 4, 'MAL PASSADO', 0, true),
  (2, 1, NULL, 5, 'AO PONTO', 0, true),
  (3, 1, NULL, 6, 'BEM PASSADO', 0, true),
  (4, 2, 1, NULL, 'REFRIGERANTE LATA', 0, true),
  (5, 2, 2, NULL, 'SUCO DE LARANJA', 3.00, true),
  (6, 2, 3, NULL, 'AGUA MINERAL', 0, false);        -- inactive answer
INSERT INTO produto_versus_pergunta (id_produto, id_pergunta, seq) VALUES
  (10, 1, 1), (40, 1, 1), (40, 2, 2);

INSERT INTO entidade (id_ent, descricao, bloqueado)
SELECT n, 'MESA ' || n, n = 10 FROM generate_series(1, 10) n;
INSERT INTO cartao (id_cartao, descricao, bloqueado) VALUES (0, 'SEM COMANDA', false);
INSERT INTO cartao (id_cartao, descricao, bloqueado)
SELECT n, 'COMANDA ' || lpad(n::text, 2, '0'), n = 30 FROM generate_series(1, 30) n;

INSERT INTO formapagto (id_pagto, descricao, natureza, transaciona_xpago, paymenttype, credittype, envia_mobile) VALUES
  (1, 'CARTAO DE DEBITO', 2, true, 'debit', '', true),
  (2, 'CARTAO DE CREDITO', 3, true, 'credit', 'creditMerchant', true),
  (3, 'DINHEIRO', 5, false, '', '', true),
  (4, 'PIX', 4, false, '', '', true),
  (5, 'VALE REFEICAO', 1, false, '', '', false);   -- not offered on the devices

-- Open tables, stored the way an order is stored.
-- Table 1, card 5 (ANA): X-SALADA without onion, X-BURGUER with extra bacon, 2 cans.
SELECT misterluck_insere_atendimento_mobile(1, 5, 1, '', 'JOAO', '[
  {"id_garcom":1,"id_cartao":5,"id_produto":11,"seqitem":1,"qtde":1.0,"obs_valor":0.0,"obs":"SEM CEBOLA","rodizio":false,"unit":0.0},
  {"id_garcom":1,"id_cartao":5,"id_produto":10,"seqitem":1,"qtde":1.0,"obs_valor":0.0,"obs":"AO PONTO","rodizio":false,"unit":0.0},
  {"id_garcom":1,"id_cartao":5,"id_produto":1,"seqitem":1,"qtde":2.0,"obs_valor":0.0,"obs":"","rodizio":false,"unit":0.0}]'::json,
  '[{"id_obs":2,"id_produto":11,"seqitem":1,"valor":0.0,"selecao":false},
    {"id_obs":3,"id_produto":10,"seqitem":1,"valor":4.0,"selecao":true}]'::json, 2);
-- Table 1, card 6 (BRUNO): a combo with orange juice (+3.00) and fries.
SELECT misterluck_insere_atendimento_mobile(1, 6, 2, '', '', '[
  {"id_garcom":2,"id_cartao":6,"id_produto":40,"seqitem":1,"qtde":1,"obs_valor":0,"obs":"","rodizio":false,"unit":38,"token":"TK1"},
  {"id_garcom":2,"id_cartao":6,"id_produto":30,"seqitem":1,"qtde":1,"obs_valor":0,"obs":"","rodizio":false,"unit":18,"token":"0"}]'::json,
  '[]'::json, 0,
  '[{"id_produto":2,"id":40,"seqitem":1,"qtde":1,"unitario":3,"obs":"","token":"TK1","total":3}]'::json);
-- Table 2, card 7 (ANA): half a large pizza with stuffed crust, a water.
SELECT misterluck_insere_atendimento_mobile(2, 7, 1, '', '', '[
  {"id_garcom":1,"id_cartao":7,"id_produto":22,"seqitem":1,"qtde":0.5,"obs_valor":0.0,"obs":"BORDA RECHEADA","rodizio":false,"unit":0.0},
  {"id_garcom":1,"id_cartao":7,"id_produto":3,"seqitem":1,"qtde":1.0,"obs_valor":0.0,"obs":"","rodizio":false,"unit":0.0}]'::json,
  '[{"id_obs":8,"id_produto":22,"seqitem":1,"valor":10.0,"selecao":true}]'::json, 3);
-- Table 3, no card (BRUNO): fries.
SELECT misterluck_insere_atendimento_mobile(3, 0, 2, '', '', '[
  {"id_garcom":2,"id_cartao":0,"id_produto":30,"seqitem":1,"qtde":1.0,"obs_valor":0.0,"obs":"","rodizio":false,"unit":0.0}]'::json,
  '[]'::json, 1);
