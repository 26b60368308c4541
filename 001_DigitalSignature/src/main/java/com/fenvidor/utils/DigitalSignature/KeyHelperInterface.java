package com.fenvidor.utils.DigitalSignature;

/**
 * Contract for helpers that create a keystore holding a key pair and a certificate, and that
 * export and import them. Every failure surfaces as a plain Exception, so callers cannot tell I/O
 * errors from crypto errors by type.
 */
public interface KeyHelperInterface {

    /**
     * Sciezka do pliku z magazynem kluczy
     * @return 
     */
    public String getKeyStorePath();

    /**
     * Nazwa (alias) klucza w magazynie kluczy
     * @return 
     */
    public String getAlias();

    /**
     * Tworzenie magazynu kluczy dla klucza prywatnego i certyfikatu
     * @param keySize Rozmiar klucza w bitach
     * @param cn ciag Common Name dla nowego certyfikatu
     * @param organization ciag Organization dla nowego certyfikatu
     * @param organizationUnit ciag Organization Unit dla nowego certyfikatu
     * @param locality ciag Locality dla nowego certyfikatu
     * @param state ciag State dla nowego certyfikatu
     * @param country ciag kodu kraju dla nowego certyfikatu
     */
    public void createKeyStoreWithKeys(int keySize, String cn, String organization, String organizationUnit, String locality, String state, String country) throws Exception;

    /**
     * Tworzenie magazynu kluczy dla klucza prywatnego i certyfikatu
     * @param keySize Rozmiar klucza w bitach
     * @param commonName ciag CN certyfikatu
     */
    public void createKeyStoreWithKeys(int keySize, String commonName) throws Exception;

    /**
     *  Eksport certyfikatu z kluczem
     * @param filename
     * @return Odbity certyfikat wlaczajac informacje o prywatnosci
     */
    public String exportCertFile(String filename) throws Exception;

    /**
     * Import certyfikatu z kluczem
     * @param fileName
     * @param password haslo uzywane do otwarcia magazynu (tego samgo hasla bedzie uzywane do osrony klucza)
     */
    public void importCertFile(String fileName, String password) throws Exception;
}
