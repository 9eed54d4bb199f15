package sa.zalmetra.pos.data

// Accepts every configuration.
internal val acceptAnyFiscalConfig: suspend (FiscalConfigEntity) -> Boolean = { true }
