package com.zebra.rfid.api3;

// Stand-in for the Zebra RFID API3 SDK (device stand-in): tag memory access. readEvent starts reading
// the given bank of every tag in the reader's field (each read is posted as a read event) until
// stopAccess; writeWait writes a tag's EPC bank at once. A TagAccess made with new TagAccess() only
// builds parameter objects; the reader's own one is RFIDReader.Actions.TagAccess. The filter and
// antenna arguments are not used by the stand-in (callers pass null).
public class TagAccess {
    private final RFIDReader reader;

    public TagAccess() {
        this(null);
    }

    TagAccess(RFIDReader reader) {
        this.reader = reader;
    }

    public void readEvent(ReadAccessParams readAccessParams, Object filter, Object antennas) throws InvalidUsageException, OperationFailureException {
        reader.startRead(readAccessParams);
    }

    public void stopAccess() throws InvalidUsageException, OperationFailureException {
        reader.stopRead();
    }

    public void writeWait(String tagId, WriteAccessParams writeAccessParams, Object filter, Object antennas) throws InvalidUsageException, OperationFailureException {
        reader.write(tagId, writeAccessParams);
    }

    public class ReadAccessParams {
        MEMORY_BANK memoryBank = MEMORY_BANK.MEMORY_BANK_EPC;
        int offset;
        int count;

        public void setMemoryBank(MEMORY_BANK memoryBank) {
            this.memoryBank = memoryBank;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        // number of 16-bit words to read; 0 reads to the end of the bank
        public void setCount(int count) {
            this.count = count;
        }
    }

    public class WriteAccessParams {
        MEMORY_BANK memoryBank = MEMORY_BANK.MEMORY_BANK_EPC;
        int offset;
        int writeDataLength;
        String writeData = "";
        long accessPassword;

        public void setMemoryBank(MEMORY_BANK memoryBank) {
            this.memoryBank = memoryBank;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        // number of 16-bit words of writeData to write
        public void setWriteDataLength(int writeDataLength) {
            this.writeDataLength = writeDataLength;
        }

        public void setWriteData(String writeData) {
            this.writeData = writeData;
        }

        // the stand-in tags are not locked, so the password is kept but never needed
        public void setAccessPassword(long accessPassword) {
            this.accessPassword = accessPassword;
        }
    }
}
