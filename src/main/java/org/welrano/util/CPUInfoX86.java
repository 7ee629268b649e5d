/*
 * Reads x86 CPUID data through SystemInfo.getCPUInfo, which fills a four-int array with one leaf's
 * registers (indices 0-3 used as EAX, EBX, ECX, EDX). The constructor decodes this once into
 * public fields and two character buffers. Leaf 0 supplies the vendor text and the highest basic
 * leaf, and the basic leaves are then walked with leaf 1 decoded. Leaf 0x80000000 then supplies
 * the highest extended leaf, and the extended leaves yield feature flags, brand text, and cache
 * and address sizes. The saved leaf-1 EDX bits are decoded last. getVendor and getType build
 * strings from the buffers, cut at the first control character, and fields whose leaf lies above
 * the reported maximum keep 0 or false.
 */
package org.welrano.util;

/**
 * Uses the CPUID instruction to determine information about the CPU features 
 * available.
 */
public class CPUInfoX86 implements ICPUInfo {

    /**
     * Holds the vendor text from leaf 0. Only indices 0-11 are written, so index 12 stays '\0' and
     * ends getVendor's scan.
     */
    private char[] cpuString = new char[32];
    /**
     * Holds the brand text from leaves 0x80000002-0x80000004, 16 chars each at offsets 0, 16 and
     * 32. Indices 48-63 are never written and stay '\0'.
     */
    private char[] cpuBrandString = new char[64];

    // CPUID leaf 01H or Fn00000001
    public int nSteppingID;
    public int nModel;
    public int nFamily;
    public int nProcessorType;
    public int nExtendedmodel;
    public int nExtendedfamily;
    public int nBrandIndex;
    public int nCLFLUSHcachelinesize;
    public int nLogicalProcessors;
    public int nAPICPhysicalID;
    /**
     * Raw leaf-1 EDX, saved so its bits can be decoded after the extended-leaf loop. It stays 0
     * when no leaf 1 is read.
     */
    public int nFeatureInfo;

    /**
     * These are set from leaves 0x80000006 and 0x80000008 only, and they keep 0 when the reported
     * highest extended leaf is lower.
     */
    public  int nCacheLineSize;
    public  int nL2Associativity;
    public  int nCacheSizeK;
    public  int nPhysicalAddress;
    public  int nVirtualAddress;
    public  int nRet;
    // Multi-Core
    public  int nCores;
    public  int nCacheType;
    public  int nCacheLevel;
    public  int nMaxThread;
    public  int nSysLineSize;
    public  int nPhysicalLinePartitions;
    public  int nWaysAssociativity;
    public  int nNumberSets;


    /**
     * Leaf-1 ECX flags. Like the other leaf-1 fields, they stay false when the highest basic leaf
     * is 0.
     */
    public boolean bSSE3Instructions;           //[Bit 0]
    public boolean bMONITOR_MWAIT;              //[Bit 3]
    public boolean bCPLQualifiedDebugStore;     //[Bit 4]
    public boolean bVirtualMachineExtensions;   //[Bit 5]
    public boolean bEnhancedIntelSpeedStepTechnology;//[bit 7] 
    public boolean bThermalMonitor2;            //[Bit 8]
    public boolean bSupplementalSSE3;           //[Bit 9]
    public boolean bL1ContextID;                //[Bit 10]
    public boolean bCMPXCHG16B;                 //[Bit 13]
    public boolean bxTPRUpdateControl;          //[Bit 14]
    public boolean bPerfDebugCapabilityMSR;     //[Bit 15]
    public boolean bSSE41Extensions;            //[Bit 19]
    public boolean bSSE42Extensions;            //[Bit 20]
    public boolean bPOPCNT;                     //[Bit 23]

    public boolean bMultithreading;             //Fn00000001_EDX[28]
    public boolean bLAHF_SAHFAvailable;         //Fn8000_0001_ECX[0]
    public boolean bCmpLegacy;                  //Fn8000_0001_ECX[1]
    public boolean bSVM;                        //Fn8000_0001_ECX[2]
    public boolean bExtApicSpace;               //Fn8000_0001_ECX[3]
    public boolean bAltMovCr8;                  //Fn8000_0001_ECX[4]
    public boolean bLZCNT;                      //Fn8000_0001_ECX[5]
    public boolean bSSE4A;                      //Fn8000_0001_ECX[6]
    public boolean bMisalignedSSE;              //Fn8000_0001_ECX[7]
    public boolean bPREFETCH;                   //Fn8000_0001_ECX[8]
    public boolean bSKINITandDEV;               //Fn8000_0001_ECX[12]
    public boolean bSYSCALL_SYSRETAvailable;    //Fn8000_0001_EDX
    public boolean bExecuteDisableBitAvailable; //Fn8000_0001_EDX
    public boolean bMMXExtensions;              //Fn8000_0001_EDX
    public boolean bFFXSR;                      //Fn8000_0001_EDX
    public boolean b1GBSupport;                 //Fn8000_0001_EDX
    public boolean bRDTSCP;                     //Fn8000_0001_[EDX, 27]
    public boolean b64Available;                //Fn8000_0001_[EDX, 29]
    public boolean b3DNowExt;                   //Fn8000_0001_[EDX, 30]
    public boolean b3DNow;                      //Fn8000_0001_[EDX, 31]

    /**
     * Set only when the extended loop reaches leaf 0x8000000A. The two flags below need leaf
     * 0x8000001A.
     */
    public boolean bNestedPaging;               //Fn8000_000A_EDX[0]
    public boolean bLBRVisualization;           //Fn8000_000A_EDX[1]


    public boolean bFP128;                        //Fn8000_001A_EAX[0]
    public boolean bMOVOptimization;              //Fn8000_001A_EAX[1]

    public boolean bSelfInit;

    public boolean bFullyAssociative;

    // Fn00000001_EDX feature bits

    public boolean bx87FPU;                   //[Bit 0]
    public boolean bVirtual8086;              //[Bit 1: Virtual-8086 mode enhancement.]
    public boolean bDebugging;                //[Bit 2: Debugging extensions CR4.DE]
    public boolean bPageSize;                 //[Bit 3: Page Size Extensions CR4.PSE]
    public boolean bTimeStampCounter;         //[Bit 4: Time Stamp Counter. RDTSC/RDTSCP]
    public boolean bRDMSR_WRMSR;              //[Bit 5: RDMSR and WRMSR Instructions],
    public boolean bPAE;                      //[Bit 6: Physical Address Extensions],
    public boolean bMachineCheckException;    //[Bit 7: Machine Check Exception. CR4.MCE]
    public boolean bCMPXCHG8B;                //[Bit 8]

    public boolean bAPIC;                     //[Bit 9]

    public boolean bSYSENTER_SYSEXIT;         //[Bit 11: SYSENTER and SYSEXIT Instructions]
    public boolean bMTRR;                     //[Bit 12: Memory Type Range Registers]
    public boolean bPTEGlobal;                //[Bit 13: Page Table Entries Global Flag. CR4.PGE]

    public boolean bMachineCheckArchitecture; //[Bit 14: Machine Check Architecture]

    public boolean bConditionalMoveCompare;   //[Bit 15] 
    public boolean bPageAttributeTable;       //[Bit 16: Page Attribute Table]
    public boolean b36bitPageSize;            //[Bit 17: 36-Bit Page Size Extension]
    public boolean bProcessorSerialNumber;    //[Bit 18: Processor Serial Number]
    public boolean bCFLUSH;                   //[Bit 19: CLFLUSH Instruction]
    public boolean bDebugStore;               //[Bit 21: Debug Store]

    public boolean bThermalMonitor_ClockCtrl; //[Bit 22: Thermal Monitor and Clock Control]

    public boolean bMMX;                      //[Bit 23: Intel MMX(tm)]
    public boolean bFXSAVE_FXRSTOR;           //[Bit 24] 

    public boolean bSSE;                      //[Bit 25: Intel(r) SSE Extensions]
    public boolean bSSE2;                     //[Bit 26: Intel(r) SSE2 Extensions]

    public boolean bSelfSnoop;                //[Bit 27]

    public boolean bThermalMonitor;           //[Bit 29: Thermal Monitor.]

    public boolean bPendingBreakEnable;       //[Bit 31]


    /**
     * Queries leaf 0, the basic leaves, leaf 0x80000000 and the extended leaves in that order. It
     * reuses the single cpui array for every call, so each value must be copied out before the
     * next query overwrites it.
     */
    public CPUInfoX86() {
        int[] cpui = {-1, -1, -1, -1};

        // Leaf 0 returns the highest valid basic leaf in cpui[0] and the
        // vendor string in cpui[1], cpui[3], cpui[2] (in that order).
        SystemInfo.getCPUInfo(cpui, 0);
        int nIdBasic = cpui[0];
        int index = 0;

        // Each register contributes its bytes low byte first. The byte-to-char cast sign-extends,
        // so bytes 0x80-0xFF become chars 0xFF80-0xFFFF rather than control characters. Example: a
        // register holding 0x64636261 yields 'a', 'b', 'c', 'd'.
        cpuString[index++] = (char) ByteUtilities.bits0_7(cpui[1]);
        cpuString[index++] = (char) ByteUtilities.bits8_15(cpui[1]);
        cpuString[index++] = (char) ByteUtilities.bits16_23(cpui[1]);
        cpuString[index++] = (char) ByteUtilities.bits24_31(cpui[1]);

        cpuString[index++] = (char) ByteUtilities.bits0_7(cpui[3]);
        cpuString[index++] = (char) ByteUtilities.bits8_15(cpui[3]);
        cpuString[index++] = (char) ByteUtilities.bits16_23(cpui[3]);
        cpuString[index++] = (char) ByteUtilities.bits24_31(cpui[3]);

        cpuString[index++] = (char) ByteUtilities.bits0_7(cpui[2]);
        cpuString[index++] = (char) ByteUtilities.bits8_15(cpui[2]);
        cpuString[index++] = (char) ByteUtilities.bits16_23(cpui[2]);
        cpuString[index++] = (char) ByteUtilities.bits24_31(cpui[2]);

        int nLeaf = 0;
        // Every leaf from 0 to nIdBasic is queried, but only leaf 1 is decoded. If nIdBasic is 0,
        // the leaf-1 fields keep their defaults.
        while (nLeaf <= nIdBasic) {
            SystemInfo.getCPUInfo(cpui, nLeaf);

            if (nLeaf == 1) {
                // Model fields are stored raw and separately; nothing here combines model with
                // extended model. Example: EAX 0x000906EA gives stepping 10, model 14, family 6,
                // type 0, extended model 9 and extended family 0.
                nSteppingID = cpui[0] & 0xf;//[3:0]
                nModel = (cpui[0] >> 4) & 0xf;//[7:4]
                nFamily = (cpui[0] >> 8) & 0xf;//[11:8]
                nProcessorType = (cpui[0] >> 12) & 0x3;//[13:12]
                nExtendedmodel = (cpui[0] >> 16) & 0xf;//[19:16]
                nExtendedfamily = (cpui[0] >> 20) & 0xff;//[27:20]
                nBrandIndex = cpui[1] & 0xff;//[7:0]
                // The field counts 8-byte units, so a raw 8 becomes 64.
                nCLFLUSHcachelinesize = ((cpui[1] >> 8) & 0xff) * 8;//[15:8]
                nLogicalProcessors = (cpui[1] >> 16) & 0xff;//[23:16]
                nAPICPhysicalID = (cpui[1] >> 24) & 0xff;//[31:24]
                bSSE3Instructions = (cpui[2] & 0x1) != 0;//[Bit 0]
                bMONITOR_MWAIT = (cpui[2] & 0x8) != 0;//[Bit 3]
                bCPLQualifiedDebugStore = (cpui[2] & 0x10) != 0;//[Bit 4]
                bVirtualMachineExtensions = (cpui[2] & 0x20) != 0;//[Bit 5]
                bEnhancedIntelSpeedStepTechnology = (cpui[2] & 0x80) != 0;//[Bit 7]
                bThermalMonitor2 = (cpui[2] & 0x100) != 0;//[Bit 8]
                bSupplementalSSE3 = (cpui[2] & 0x200) != 0;//[Bit 9]
                bL1ContextID = (cpui[2] & 0x400) != 0;//[Bit 10]
                bCMPXCHG16B = (cpui[2] & 0x2000) != 0;//[Bit 13]
                bxTPRUpdateControl = (cpui[2] & 0x4000) != 0;//[Bit 14]
                bPerfDebugCapabilityMSR = (cpui[2] & 0x8000) != 0;//[Bit 15]
                bSSE41Extensions = (cpui[2] & 0x80000) != 0;//[Bit 19]
                bSSE42Extensions = (cpui[2] & 0x100000) != 0;//[Bit 20]

                bPOPCNT = (cpui[2] & 0x800000) != 0;//[Bit 23]

                nFeatureInfo = cpui[3];
                bMultithreading = (nFeatureInfo & 0x10000000) != 0;
            }
            nLeaf++;
        }

        // Calling __cpuid with 0x80000000 as the InfoType 
        // argument gets the number of the highest valid 
        // extended ID.
        SystemInfo.getCPUInfo(cpui, Integer.MIN_VALUE);
        int nIdExt = cpui[0];

        // 0x80000000 is Integer.MIN_VALUE as a Java int, so all extended leaves are negative and
        // signed <= still visits them in ascending order. A reported maximum of 0x80000008 gives
        // nine iterations, from MIN_VALUE to MIN_VALUE + 8.
        nLeaf = Integer.MIN_VALUE;

        // Get the information associated with each extended ID.
        while (nLeaf <= nIdExt) {
            SystemInfo.getCPUInfo(cpui, nLeaf);

            // The hex literals here are negative ints too, so == matches the same leaf numbers
            // that nLeaf counts through.
            if (nLeaf == 0x80000001) {
                bLAHF_SAHFAvailable = (cpui[2] & 0x1) != 0;
                bCmpLegacy = (cpui[2] & 0x2) != 0;
                bSVM = (cpui[2] & 0x4) != 0;
                bExtApicSpace = (cpui[2] & 0x8) != 0;
                bAltMovCr8 = (cpui[2] & 0x10) != 0;
                bLZCNT = (cpui[2] & 0x20) != 0;
                bSSE4A = (cpui[2] & 0x40) != 0;
                bMisalignedSSE = (cpui[2] & 0x80) != 0;
                bPREFETCH = (cpui[2] & 0x100) != 0;
                bSKINITandDEV = (cpui[2] & 0x1000) != 0;
                bSYSCALL_SYSRETAvailable = (cpui[3] & 0x800) != 0;
                bExecuteDisableBitAvailable = (cpui[3]& 0x100000) != 0;
                bMMXExtensions = (cpui[3] & 0x400000) != 0;
                bFFXSR = (cpui[3] & 0x2000000) != 0;
                b1GBSupport = (cpui[3] & 0x4000000) != 0;
                bRDTSCP = (cpui[3] & 0x8000000) != 0;
                b64Available = (cpui[3] & 0x20000000) != 0;
                b3DNowExt = (cpui[3] & 0x40000000) != 0;
                b3DNow = (cpui[3] & 0x80000000) != 0;
            }

            if (nLeaf == 0x80000002) {
                // Copies all four registers of the leaf as 16 chars, so the three brand leaves
                // fill indices 0-47 in order.
                memcpy(cpuBrandString, 0, cpui);
            } else if (nLeaf == 0x80000003) {
                memcpy(cpuBrandString, 16, cpui);
            } else if (nLeaf == 0x80000004) {
                memcpy(cpuBrandString, 32, cpui);
            } else if (nLeaf == 0x80000006) {
                nCacheLineSize = cpui[2] & 0xff;
                nL2Associativity = (cpui[2] >> 12) & 0xf;
                // The & 0xffff is needed because >> is arithmetic; without it, a size with bit 31
                // set would turn negative. Example: ECX 0x02006140 gives line size 64, a raw
                // associativity field of 6 and 512 KB.
                nCacheSizeK = (cpui[2] >> 16) & 0xffff;
            } else if (nLeaf == 0x80000008) {
                nPhysicalAddress = cpui[0] & 0xff;
                // Example: EAX 0x3030 gives 48 physical and 48 virtual address bits.
                nVirtualAddress = (cpui[0] >> 8) & 0xff;
            } else if (nLeaf == 0x8000000A) {
                bNestedPaging = (cpui[3] & 0x1) != 0;
                bLBRVisualization = (cpui[3] & 0x2) != 0;
            } else if (nLeaf == 0x8000001A) {
                bFP128 = (cpui[0] & 0x1) != 0;
                bMOVOptimization = (cpui[0] & 0x2) != 0;
            }

            nLeaf++;
        }

        // nFeatureInfo is only meaningful once leaf 1 has been read, which needs nIdBasic of at
        // least 1.
        if (nIdBasic >= 1) {
            bx87FPU = (nFeatureInfo & 0x1) != 0;
            bVirtual8086 = (nFeatureInfo & 0x2) != 0;
            bDebugging = (nFeatureInfo & 0x4) != 0;
            bPageSize = (nFeatureInfo & 0x8) != 0;
            bTimeStampCounter = (nFeatureInfo & 0x10) != 0;
            bRDMSR_WRMSR = (nFeatureInfo & 0x20) != 0;
            bPAE = (nFeatureInfo & 0x40) != 0;
            bMachineCheckException = (nFeatureInfo & 0x80) != 0;
            bCMPXCHG8B = (nFeatureInfo & 0x100) != 0;
            bAPIC = (nFeatureInfo & 0x200) != 0;
            bSYSENTER_SYSEXIT = (nFeatureInfo & 0x800) != 0;
            bMTRR = (nFeatureInfo & 0x1000) != 0;
            bPTEGlobal = (nFeatureInfo & 0x2000) != 0;
            bMachineCheckArchitecture = (nFeatureInfo & 0x4000) != 0;
            bConditionalMoveCompare = (nFeatureInfo & 0x8000) != 0;
            bPageAttributeTable = (nFeatureInfo & 0x10000) != 0;
            b36bitPageSize = (nFeatureInfo & 0x20000) != 0;
            bProcessorSerialNumber = (nFeatureInfo & 0x40000) != 0;
            bCFLUSH = (nFeatureInfo & 0x80000) != 0;
            bDebugStore = (nFeatureInfo & 0x200000) != 0; 
            bThermalMonitor_ClockCtrl = (nFeatureInfo & 0x400000) != 0;
            bMMX = (nFeatureInfo & 0x800000) != 0;
            bFXSAVE_FXRSTOR = (nFeatureInfo & 0x1000000) != 0;
            bSSE = (nFeatureInfo & 0x2000000) != 0;
            bSSE2 = (nFeatureInfo & 0x4000000) != 0;
            bSelfSnoop = (nFeatureInfo & 0x8000000) != 0;
            // Reads the same bit 28 as the leaf-1 block, so |= leaves the flag equal to that bit.
            bMultithreading |= (nFeatureInfo & 0x10000000) != 0;
            bThermalMonitor = (nFeatureInfo & 0x20000000) != 0;
            bPendingBreakEnable = (nFeatureInfo & 0x80000000) != 0;
        }
    }

    /**
     * Writes 4 chars per int, low byte first, starting at index. With the four-int cpui that is 16
     * chars, so index must leave 16 free slots.
     */
    private static void memcpy(char[] array, int index, int[] buffer) {
        int next = index;
        for(int i = 0; i < buffer.length; i++) {
            array[next++] = (char) ByteUtilities.bits0_7(buffer[i]);
            array[next++] = (char) ByteUtilities.bits8_15(buffer[i]);
            array[next++] = (char) ByteUtilities.bits16_23(buffer[i]);
            array[next++] = (char) ByteUtilities.bits24_31(buffer[i]);
        }
    }

    @Override
    public String getVendor() {
        for (int i = 0; i < cpuString.length; i++) {
            // Stops at the first char below 32. The unwritten '\0' at index 12 guarantees a stop
            // by then, so the result has at most 12 chars, and chars from bytes 0x80 and above
            // never stop it.
            if (cpuString[i] < 32) {
                return new String(cpuString, 0, i);
            }
        }
        // no terminating control character found
        return new String(cpuString);
    }

    @Override
    public String getType() {
        // Index 48 is never written, so the scan ends there at the latest. When the brand leaves
        // were not reached, the array is all '\0' and the result is empty.
        for (int i = 0; i < cpuBrandString.length; i++) {
            if (cpuBrandString[i] < 32) {
                return new String(cpuBrandString, 0, i);
            }
        }
        // no terminating control character found
        return new String(cpuBrandString);
    }

}
