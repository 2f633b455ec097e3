package com.aldetro.drasticdemo.ui;

/**
 * Rom File Check Result.
 */
enum RomCheckResult
{
    /**
     * Results of checking a ROM file; only RomOK stands for an accepted file.
     */
    RomEncryptedNoBios,
    RomUnsupportedArchive,
    RomInvalid,
    RomOK
}
