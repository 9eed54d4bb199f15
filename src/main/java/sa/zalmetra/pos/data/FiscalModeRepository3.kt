package sa.zalmetra.pos.data

// Rejects every configuration with the simulation-unit message.
internal val simulationUnitRejection: suspend (FiscalConfigEntity) -> String = {
    "\u0648\u062d\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0643\u0627\u0629 \u063a\u064a\u0631 \u0645\u0639\u062a\u0645\u062f\u0629 \u0639\u0644\u0649 \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632"
}
