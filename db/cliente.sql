/* Base_Cliente: só o generator que a mensagem 4001 lê. */
CREATE GENERATOR DESCARGAS_DES_CODIGO_GEN;
COMMIT;
