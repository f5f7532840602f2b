package com.icbc.hsmv.crypto.verifyService.chip;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.ChipSafeBean;

/**
 * Sends the NSICCS chip-card requests ("nsiccs.ChipSafe" API names) for the card fixed at
 * construction, with the fields the Baghsm nsiccs methods send. Failures are recorded through the
 * Chip helpers: 8996 for a rejected field, 8999 for no reply, or the reply's own code.
 */
public class ChipNSICCS extends Chip {

	public ChipNSICCS(String KeyForm, String PSN, String CardNo, String Zoneno){
		super.keyForm = KeyForm;
		super.PSN = PSN;
		super.Zoneno = Zoneno;
		super.CardNo = CardNo;
	}

	/**
	 * Returns true only when the reply code is normal.
	 */
	public boolean verifyArqc(String Arqc, String Atc, String Data){
		ChipSafeBean scsb = request("nsiccs.ChipSafe.arqc", Atc, Arqc);
		if(scsb == null){
			return false;
		}
		if(!scsb.setData(Data)){
			SetReturnCodeAbnormal("8996", Data);
			return false;
		}
		return send(scsb) != null;
	}

	/**
	 * Returns the reply's result, or null after a return code has been recorded.
	 */
	public String generateArpc(String Atc, String Arqc, String Arc){
		ChipSafeBean scsb = request("nsiccs.ChipSafe.arpc", Atc, Arqc);
		if(scsb == null){
			return null;
		}
		if(!scsb.setArc(Arc)){
			SetReturnCodeAbnormal("8996", Arc);
			return null;
		}
		ChipSafeBean scsb_rtn = send(scsb);
		return scsb_rtn == null ? null : scsb_rtn.getRtnResult();
	}

	// The card fields, atc and arqc, checked in that order by the bean setters.
	private ChipSafeBean request(String apiName, String Atc, String Arqc){
		ChipSafeBean scsb = new ChipSafeBean();
		scsb.setApiName(apiName);
		if(!scsb.setKeyForm(this.keyForm)){
			SetReturnCodeAbnormal("8996", this.keyForm);
			return null;
		}
		if(!scsb.setZoneno(this.Zoneno)){
			SetReturnCodeAbnormal("8996", this.Zoneno);
			return null;
		}
		if(!scsb.setPan(this.CardNo)){
			SetReturnCodeAbnormal("8996", this.CardNo);
			return null;
		}
		if(!scsb.setPanSeq(this.PSN)){
			SetReturnCodeAbnormal("8996", this.PSN);
			return null;
		}
		if(!scsb.setAtc(Atc)){
			SetReturnCodeAbnormal("8996", Atc);
			return null;
		}
		if(!scsb.setArqc(Arqc)){
			SetReturnCodeAbnormal("8996", Arqc);
			return null;
		}
		scsb.setFlag(HSMConstants.DOMESTIC_FLAG);
		return scsb;
	}

	// The reply on a normal code, else null with the code recorded.
	private ChipSafeBean send(ChipSafeBean scsb){
		ChipSafeBean scsb_rtn = (ChipSafeBean)Communication.travel(scsb);
		if(scsb_rtn == null){
			SetReturnCodeToBeanNullError("8999", scsb.mapToString());
			return null;
		}
		String ReturnCode = scsb_rtn.getReturnCode();
		if(isReturnCodeNormal(ReturnCode)){
			return scsb_rtn;
		}
		SetReturnCodeAbnormal(ReturnCode, scsb.mapToString(), scsb_rtn.mapToString());
		return null;
	}
}
