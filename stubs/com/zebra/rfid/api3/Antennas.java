package com.zebra.rfid.api3;

// Stand-in for the Zebra RFID API3 SDK (device stand-in): antenna settings of the reader (session, tag
// population, singulation action, transmit power index). The stand-in reader has one antenna, so the
// antenna index is not looked at; a get returns the stored settings and a set stores them.
public class Antennas {
    private SingulationControl singulationControl = new SingulationControl();
    private AntennaRfConfig antennaRfConfig = new AntennaRfConfig();

    Antennas() {
    }

    public SingulationControl getSingulationControl(int antenna) {
        return singulationControl;
    }

    public void setSingulationControl(int antenna, SingulationControl singulationControl) {
        this.singulationControl = singulationControl;
    }

    public AntennaRfConfig getAntennaRfConfig(int antenna) {
        return antennaRfConfig;
    }

    public void setAntennaRfConfig(int antenna, AntennaRfConfig antennaRfConfig) {
        this.antennaRfConfig = antennaRfConfig;
    }

    public static class SingulationControl {
        private SESSION session = SESSION.S1;
        private short tagPopulation = 100;
        public final Action Action = new Action();

        public SESSION getSession() {
            return session;
        }

        public void setSession(SESSION session) {
            this.session = session;
        }

        public void setTagPopulation(short tagPopulation) {
            this.tagPopulation = tagPopulation;
        }

        public static class Action {
            private INVENTORY_STATE inventoryState = INVENTORY_STATE.STATE_A;
            private SL_FLAG slFlag = SL_FLAG.SL_ALL;

            public void setInventoryState(INVENTORY_STATE inventoryState) {
                this.inventoryState = inventoryState;
            }

            public void setSLFlag(SL_FLAG slFlag) {
                this.slFlag = slFlag;
            }
        }
    }

    public static class AntennaRfConfig {
        private int transmitPowerIndex = 270;

        public int getTransmitPowerIndex() {
            return transmitPowerIndex;
        }

        public void setTransmitPowerIndex(int transmitPowerIndex) {
            this.transmitPowerIndex = transmitPowerIndex;
        }
    }
}
