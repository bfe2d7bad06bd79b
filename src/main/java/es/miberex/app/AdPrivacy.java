/*
 * Holds the fixed Spanish-language notice about in-app advertising as one constant, and nothing in
 * it is computed at run time.
 */
package es.miberex.app;

final class AdPrivacy {
    /**
     * Built from paragraphs separated by blank lines. It covers the AdMob banner, UMP consent
     * checks, what data Google may collect, that portfolio amounts and credentials stay out of ad
     * requests, and where choices can be revised. Its claim that consent is checked before ads
     * initialize matches AdConsentGate, which clears ads and never initializes while canRequestAds
     * is false.
     */
    static final String TEXT =
        "Publicidad en Android · revisión 27/10/2026\n\n"
        + "Esta versión incorpora un banner de Google AdMob y Google UMP para gestionar tus preferencias. Antes de inicializar la publicidad, UMP comprueba si se pueden solicitar anuncios. En las regiones donde corresponda, presenta el formulario de consentimiento. Puedes revisar tu elección en Datos y ajustes → Preferencias de privacidad publicitaria cuando esté disponible. No consentir la personalización no impide utilizar la cartera; según las opciones y reglas de Google podrían mostrarse anuncios limitados.\n\n"
        + "Google puede recoger y compartir dirección IP (ubicación aproximada), interacciones con la app/anuncios, diagnósticos e identificadores del dispositivo o cuenta, incluido el identificador publicitario Android si está disponible, para publicidad, medición y prevención del fraude. El SDK cifra los datos en tránsito. La app no incluye importes, posiciones, dividendos, correo ni credenciales de tu cartera en las solicitudes publicitarias. Los identificadores publicitarios se pueden restablecer o eliminar desde los ajustes de Android.\n\n"
        + "Google y sus proveedores pueden tratar datos fuera del EEE; las transferencias y garantías aplicables deben contrastarse con sus términos. Sus plazos de conservación dependen del dato y finalidad; no se ha verificado un plazo único. Información: policies.google.com/privacy y policies.google.com/technologies/partner-sites. Responsable de la app: Lucía Ejemplo (España). Contacto: contacto@cartera.example. Política completa y derechos: botón Privacidad en Datos y ajustes. La política completa conserva pendientes de revisión antes de publicar. En la compilación de prueba solo se usan identificadores de anuncio de prueba de Google.";
    /**
     * The private constructor prevents instances, so read TEXT statically.
     */
    private AdPrivacy() {}
}
