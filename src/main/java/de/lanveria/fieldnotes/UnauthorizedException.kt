package de.lanveria.fieldnotes

/** HTTP 401: Anmeldung abgelaufen ‑ erneute Anmeldung nötig. */
class UnauthorizedException :
    AccountServiceException("Die Anmeldung ist abgelaufen. Bitte melde dich erneut an.", 401)
