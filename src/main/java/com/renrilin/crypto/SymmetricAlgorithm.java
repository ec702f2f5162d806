package com.renrilin.crypto;

/**
 * Algorithms used for symmetric cipher operations. All algorithms use transformations with CBC and PKCS5Padding.
 */
public enum SymmetricAlgorithm {
    /**
     * The IV length matches each cipher's block size: 16 bytes for AES, 8 for Blowfish. fromId
     * maps these ids back, so each id must stay unique.
     */
    AES(0, "AES", "AES/CBC/PKCS5Padding", 16), BLOWFISH(1, "Blowfish", "Blowfish/CBC/PKCS5Padding", 8);
    private byte id;
    private String algorithmName;
    private String transformation;
    private int ivParamLen;

    private SymmetricAlgorithm(int id, String algorithmName, String transformation, int ivParamLen) {
        this.id = (byte) id;
        this.algorithmName = algorithmName;
        this.transformation = transformation;
        this.ivParamLen = ivParamLen;
    }

    public byte id() {
        return this.id;
    }

    /**
     * @return Algorithm name. ie: AES
     */
    public String algorithmName() {
        return this.algorithmName;
    }

    /**
     * Valid transformation for use with the algorithm.
     * 
     * @return Transformation name. ie: the default transformation for AES. AES/CBC/PKCS5Padding
     */
    public String transformation() {
        return this.transformation;
    }

    /**
     * @return length of iv param required by the algorithm.
     */
    public int ivParamLen() {
        return this.ivParamLen;
    }

    /**
     * Any id other than 0 or 1 throws a RuntimeException rather than returning null.
     */
    public static SymmetricAlgorithm fromId(byte id) {
        if (id == AES.id)
            return AES;
        else if (id == BLOWFISH.id)
            return BLOWFISH;
        else throw new RuntimeException("Invalid SymmetricAlgorithm id=" + id);
    }

}
