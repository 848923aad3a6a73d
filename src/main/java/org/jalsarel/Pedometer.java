package org.jalsarel;

import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDManager;

import java.io.IOException;

public class Pedometer
{
	/**
	 * Column indices into each row of mStepsDatas; NB_INFOS_BY_DAY must stay one above the largest
	 * index.
	 */
	public static int DATE = 0;
	public static int STEPS = 1;
	public static int MINUTES = 2;
	public static int KCAL = 3;
	public static int KM = 4;
	/**
	 * Row count of the table; readStepsDatas accepts only day counts from 1 to 30 to stay inside
	 * it.
	 */
	public static int NB_DAYS = 30;
	public static int NB_INFOS_BY_DAY = 5;
	
	//Texte lorsque une donnée n'est pas exploitable
	public static String INDISPONIBLE = "indisponible";
	static final int VENDOR_ID = 0x1130;
    static final int PRODUCT_ID = 0x3132;
    private static final int BUFSIZE = 2048;
    
    /**
     * Pause before every read, both after a write and between continuation frames.
     */
    private static final long READ_UPDATE_DELAY_MS = 50;
	
    
	//Tableau contenant toutes les données
	//par jour le tableau contient la date en yyyyMMdd int, le nombre de pas, le nombre de KM,calories, nombre de minutes.
	private int[][] mStepsDatas;
    public int mStepLength = 0;
    public int mGoal = 0;
    public int mWeight = 0;
    public String mDate = "";
	private HIDDevice mDevice = null;
	private HIDManager mHidManager;
	
	static
	{
		String osname = System.getProperty("os.name", "win").toLowerCase();
		String osid;
		String osarc = System.getProperty("os.arch", "x86");
		// Any architecture name containing "64" loads the hidapi-jni-64 library, anything else
		// hidapi-jni-32.
		String bits = (osarc.indexOf("64") != -1) ? "64" : "32";
		String lib;
		
		if (osname.indexOf("win") != -1)
		{
			lib = "hidapi-jni";
			osid = "-" + bits;
			lib += osid;
			osid = ".dll";
		}
		else if (osname.indexOf("mac") != -1)
		{
			lib = "hidapi-jni";
			osid = "-" + bits;
			lib += osid;
			osid = ".jnilib";
		}
		else
		{
			lib = "hidapi-jni";
			osid = "-" + bits;
			lib += osid;
			osid = ".so";
		}
		
		try
		{
			System.loadLibrary(lib);
		}
		catch (Exception e)
		{			
			e.printStackTrace();
		}
	}
	
	//Contructeur
	public Pedometer() 
	{
		mStepsDatas = new int[NB_DAYS][NB_INFOS_BY_DAY];
		//Création du HidManager
		try
		{
			// If this throws, mHidManager stays null and connect() returns false through its
			// catch.
			mHidManager = HIDManager.getInstance();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * A non-null device alone is not proof; the device must answer an ID request, and any
	 * exception counts as disconnected.
	 */
	public boolean isConnected()
	{
		boolean b= false;
		
		if(mDevice!=null)
		{
			try
			{
				readId();
				b = true;
			}
			catch(Exception e)
			{
				b= false;
			}
		}
		return b;
	}
	
	/**
	 * Every exception is swallowed, so a failure only shows as false.
	 */
	public boolean connect()
	{
		boolean b = false;
		//Ouverture de la connexion avec le podomètre
		try
		{
			mDevice = mHidManager.openById(VENDOR_ID, PRODUCT_ID,
                    null);
			
			if (mDevice != null)
			{
				b = true;
			}
			else
			{ 				
				mHidManager.listDevices();
			}
		}
		catch(Exception e)
		{
		}
		
		return b;
	}
	
	//Convertit un byte en STring Hexa
	public static String getHexString(byte b)
	{
		// Negative bytes sign-extend to eight hex digits, so keep the last two: (byte)0xF2 gives
		// "FFFFFFF2", then "F2"; 5 gives "05".
		String s = Integer.toHexString(b).toUpperCase();
		int len = s.length();
		if (len == 1)
		{
			return "0" + s;
		}
		else if (len > 2)
		{				
			return s.substring(len - 2, len);
		}
		else
		{
			return s;
		}
	}
    
	//Lecture de l'identifiant du podomètre
	public String readId() throws Exception
	{
		StringBuffer sb = new StringBuffer();
		byte cmd = (byte)0xF2;		
		// 65 bytes with b[0] left at 0 as the HID report ID; the command sits after a fixed
		// seven-byte header.
		byte b[] = new byte[65];
		byte response[] = new byte[65];
		
		b[1] = 0x55;
		b[2] = 0x53;
		b[3] = 0x42;
		b[4] = 0x43;
		b[5] = (byte)0xFF;
		b[6] = (byte)0xFF;
		b[7] = (byte)0xFF;
		b[8] = cmd;
		
		if (mDevice.write(b) != 0)
		{
			//Temps pour recevoir le paquet
			Thread.sleep(READ_UPDATE_DELAY_MS);
			if (mDevice.readTimeout(response, 1000) != 0)
			{
				//Test de la trame d'ouverture
				if ((response[4] == (byte)0xFF) && (response[7] == cmd))
				{
					//Seuls les 8 derniers octets sont exploités
					for (int i=8; i<16;i++)
					{
						sb.append(Pedometer.getHexString(response[i]));
					}
					return sb.toString();
				}
				else
				{
					throw new Exception(new Object(){}.getClass().getEnclosingMethod().getName()+" R&eacute;ponse non lisible du podom&egrave;tre");
				}
			}
			else
			{
				throw new Exception(new Object(){}.getClass().getEnclosingMethod().getName()+" Pas de r&eacute;ponse du podom&egrave;tre");
			}
		}
		else
			throw new Exception(new Object(){}.getClass().getEnclosingMethod().getName()+" Impossible d'envoyer un message au podom&egrave;tre");
	}
	
    //Lecture des donnèes personnelles du podomètre
	public void readPersonalDatas() throws Exception
	{
		StringBuffer sb = new StringBuffer();
		byte cmd = (byte)0xF4;		
		byte b[] = new byte[65];
		byte response[] = new byte[65];
		
		b[1] = 0x55;
		b[2] = 0x53;
		b[3] = 0x42;
		b[4] = 0x43;
		b[5] = (byte)0xFF;
		b[6] = (byte)0xFF;
		b[7] = (byte)0xFF;
		b[8] = cmd;
		
		if (mDevice.write(b) != 0)
		{
			Thread.sleep(READ_UPDATE_DELAY_MS);
			
			//Recupèrer la réponse
			if (mDevice.readTimeout(response, 1000) != 0)
			{
				//Test de la trame d'ouverture
				if ((response[4] == (byte)0xFF) && (response[7] == cmd))
				{
					// Fields are hex digits read as decimal: bytes 0x01 0x75 give "0175", then
					// 175; a byte with digits A-F makes parseInt throw.
					sb.append(Pedometer.getHexString(response[22]));
					sb.append(Pedometer.getHexString(response[23]));
					mWeight = Integer.parseInt(sb.toString());
					sb.setLength(0);
					sb.append(Pedometer.getHexString(response[26]));
					sb.append(Pedometer.getHexString(response[27]));
					mStepLength = Integer.parseInt(sb.toString());
					sb.setLength(0);
					sb.append(Pedometer.getHexString(response[30]));
					sb.append(Pedometer.getHexString(response[31]));
					sb.append(Pedometer.getHexString(response[32]));
					mGoal = Integer.parseInt(sb.toString());
					
				}
				else
					throw new Exception(new Object(){}.getClass().getEnclosingMethod().getName()+" R&eacute;ponse non lisible du podom&egrave;tre");
			}
			else
				throw new Exception(new Object(){}.getClass().getEnclosingMethod().getName()+" Pas de r&eacute;ponse du podom&egrave;tre");
		}
		else
			throw new Exception(new Object(){}.getClass().getEnclosingMethod().getName()+" Impossible d'envoyer un message au podom&egrave;tre");
	}
	
	//Initialisation du podomètre avant la lecture des pas
		public void initBeforeRead() throws Exception
		{
			
			byte cmd = (byte)0xF8;		
			byte b[] = new byte[65];
			byte response[] = new byte[65];
			
			b[1] = 0x55;
			b[2] = 0x53;
			b[3] = 0x42;
			b[4] = 0x43;
			b[5] = (byte)0xFF;
			b[6] = (byte)0xFF;
			b[7] = (byte)0xFF;
			b[8] = cmd;
			
			if (mDevice.write(b) != 0)
			{
				Thread.sleep(READ_UPDATE_DELAY_MS);
				
				//Recupèrer la réponse
				if (mDevice.readTimeout(response, 1000) != 0)
				{
					//Le contenu de la réponse n'est pas exploité
				}
				else
					throw new Exception(new Object(){}.getClass().getEnclosingMethod().getName()+" Pas de r&eacute;ponse du podom&egrave;tre");
			}
			else
				throw new Exception(new Object(){}.getClass().getEnclosingMethod().getName()+" Impossible d'envoyer un message au podom&egrave;tre");
		}
		
	
	//Lecture de tout les pas jour par jour des 30 derniers jours
	public void readStepsDatas() throws Exception
	{
		byte cmd = (byte)0xF6;
		byte b[] = new byte[65];
		byte response[] = new byte[65];
		int dayIdx = 0;
		int nbDays = 0;
		
		b[1] = 0x55;
		b[2] = 0x53;
		b[3] = 0x42;
		b[4] = 0x43;
		b[5] = (byte)0xFF;
		b[6] = (byte)0xFF;
		b[7] = (byte)0xFF;
		b[8] = cmd;
		
		
		// Cleared before any I/O, so every early exit leaves zeros for days not read.
		initStepsDatas();
		
		if (mDevice.write(b) != 0)
		{
			//Temps pour recevoir le paquet
			Thread.sleep(READ_UPDATE_DELAY_MS);
			if (mDevice.readTimeout(response, 1000) != 0)
			{
				//Test de la trame d'ouverture
				if ((response[4] == (byte)0xFF) && (response[7] == cmd))
				{
					//Connaître le nombre de jour renvoyé
					nbDays = response[16];
					//Test du nombre de jours
					if(nbDays>0 && nbDays<31)
					{
						// The first frame holds days 0 and 1; each further frame holds two more,
						// e.g. nbDays 5 reads frames for indices 2-3 and 4-5.
						if(updateStepsDatasOfDay(response,dayIdx) && updateStepsDatasOfDay(response,dayIdx+1))
						{
							for(int i=2; i<nbDays; i += 2)
							{
								dayIdx = i;
								Thread.sleep(READ_UPDATE_DELAY_MS);
								// A read returning no data skips that pair without an exception.
								if (mDevice.readTimeout(response, 1000) != 0)
								{

									if ((response[4] == (byte)0xFF) && (response[7] == cmd) )
									{
										//mise à jour des données des jours de la trame
										if(!updateStepsDatasOfDay(response,dayIdx) || !updateStepsDatasOfDay(response,dayIdx+1))
										{
											//plus de jour valable, fin de la lecture
											return;
										}
									}
									else
										throw new Exception(new Object(){}.getClass().getEnclosingMethod().getName()+": La r&eacute;ponse du podom&egrave;tre n'est pas lisible");
								}
							}
						}
					}
				}
				else
					throw new Exception(new Object(){}.getClass().getEnclosingMethod().getName()+": La r&eacute;ponse du podom&egrave;tre n'est pas lisible");
			}
			else
				throw new Exception(new Object(){}.getClass().getEnclosingMethod().getName()+": Le podom&egrave;tre ne r&eacute;pond pas");
		}
		else
			throw new Exception(new Object(){}.getClass().getEnclosingMethod().getName()+": Impossible d'envoyer un message au podom&egrave;tre");
	}
	
	
	
	public String getStartDate()
	{
		int firstDate = mStepsDatas[0][DATE];
		//Recherche de la plus petite date du tableau
		for (int i=1; i<NB_DAYS; i++)
		{
			// Zero dates mark empty rows and are skipped.
			if (mStepsDatas[i][DATE] < firstDate && mStepsDatas[i][DATE] > 0)
				firstDate = mStepsDatas[i][DATE];
		}
		//Retour de la date au format jj/mm/aaaa
		if(firstDate>0)
		{
			String s = firstDate+"";
			// Expects eight digits in yyyyMMdd order and prints them as dd/MM/yyyy.
			return s.substring(6, 8)+"/"+s.substring(4, 6)+"/"+s.substring(0, 4);
		}
		else
			return INDISPONIBLE;
	}
	
	public String getEndDate()
	{
		int lastDate = mStepsDatas[0][DATE];
		//Recherche de la plus grande date du tableau
		for (int i=1; i<NB_DAYS; i++)
		{
			if (mStepsDatas[i][DATE] > lastDate && mStepsDatas[i][DATE] > 0)
				lastDate = mStepsDatas[i][DATE];
		}
		//Retour de la date au format jj/mm/aaaa (+1 jour)
		if(lastDate>0)
		{
			String s = ""+lastDate;
			// Only the day number is increased, month and year unchanged, and the leading zero is
			// dropped: "09" becomes 10, "05" becomes 6.
			return (Integer.parseInt(s.substring(6, 8))+1)+"/"+s.substring(4, 6)+"/"+s.substring(0, 4);
		}
		else
			return INDISPONIBLE;
	}
	
	//Retourne le nombre total de pas depuis le j-30
	public int getTotalSteps()
	{
		int total = 0;
		for (int i=0; i<NB_DAYS; i++)
		{
			total += mStepsDatas[i][STEPS];
		}
		return total;
	}
	
	//Récupère les données 
	//Chaque jour: valeurs séparées par "_", jours séparés par ":".
	//Les jours à partir de l'index de la plus petite date viennent en premier.
	public String getStepsDatasString()
	{
		int firstDate = mStepsDatas[0][DATE];
		//Recherche de la plus petite date du tableau
		int firstDateIdx = 0;
		
		for(int i=1; i<NB_DAYS; i++)
		{
			// Empty rows have date 0 and count as smallest here; ties keep the first index.
			if(mStepsDatas[i][DATE]<firstDate)
			{
				firstDate = mStepsDatas[i][DATE];
				firstDateIdx = i;
			}
		}
		
		StringBuffer sb1 = new StringBuffer();
		StringBuffer sb2 = new StringBuffer();
		
		for(int i=0;i<NB_DAYS;i++)
		{
			String dayString = "";
			for(int j=0;j<NB_INFOS_BY_DAY;j++)
				dayString = dayString + mStepsDatas[i][j]+"_";
			
			// Drops the final "_"; each day reads date_steps_minutes_kcal_km in column order, and
			// the output ends with ":".
			dayString = dayString.substring(0,dayString.length()-1);
			dayString = dayString +":";
			
			if(i<firstDateIdx)
				sb2.append(dayString);
			else
			{
				sb1.append(dayString);
			}
		}
		
		sb2.insert(0,sb1);
		
		return sb2.toString();
	}
	
	
	//initialiser le tableau de pas
	private void initStepsDatas()
	{
		for (int i=0; i<NB_DAYS; i++)
		{
			for(int j=0;j<NB_INFOS_BY_DAY;j++)
				mStepsDatas[i][j] = 0;
		}
	}
	
	//Mise à jour des données d'un jour à partir d'une trame (deux jours par trame)
	private boolean updateStepsDatasOfDay(byte[] b,int dayIdx) throws Exception
	{
		boolean valid = false;
		int valideIdx = 0;
		int baseIndex = 0;
		StringBuffer sb = new StringBuffer();
		

		
		//Position sur la premiere ou deuxiéme date
		valideIdx = 17 +(dayIdx%2);
		// Day slot 0 uses flag 17 and base 19; slot 1 uses flag 18 and base 41, so its last byte,
		// 59, fits the 65-byte buffer.
		baseIndex = 19 + (22*(dayIdx%2));
		//Test si la donnée est valable
		if(b[valideIdx] != 0)
		{
			valid = true;
			
			//Date
			sb.append(Pedometer.getHexString(b[baseIndex+0]));
			sb.append(Pedometer.getHexString(b[baseIndex+1]));
			sb.append(Pedometer.getHexString(b[baseIndex+2]));
			sb.append(Pedometer.getHexString(b[baseIndex+3]));
			mStepsDatas[dayIdx][DATE] = Integer.parseInt(sb.toString());
			
			sb.setLength(0);			
			//Nombre de pas
			sb.append(Pedometer.getHexString(b[baseIndex+7]));
			sb.append(Pedometer.getHexString(b[baseIndex+8]));
			sb.append(Pedometer.getHexString(b[baseIndex+9]));
			mStepsDatas[dayIdx][STEPS] = Integer.parseInt(sb.toString());
			
			sb.setLength(0);
			//Nombre de kms
			sb.append(Pedometer.getHexString(b[baseIndex+10]));
			sb.append(Pedometer.getHexString(b[baseIndex+11]));
			sb.append(Pedometer.getHexString(b[baseIndex+12]));
			mStepsDatas[dayIdx][KM] = Integer.parseInt(sb.toString());
			
			sb.setLength(0);
			//Nombre de calories
			sb.append(Pedometer.getHexString(b[baseIndex+16]));
			sb.append(Pedometer.getHexString(b[baseIndex+17]));
			sb.append(Pedometer.getHexString(b[baseIndex+18]));
			mStepsDatas[dayIdx][KCAL] = Integer.parseInt(sb.toString());
			
			sb.setLength(0);
			//Nombre de minutes
			sb.append(Pedometer.getHexString(b[baseIndex+4]));
			sb.append(Pedometer.getHexString(b[baseIndex+5]));
			sb.append(Pedometer.getHexString(b[baseIndex+6]));
			mStepsDatas[dayIdx][MINUTES] = Integer.parseInt(sb.toString());
		}
	
		return valid;
	}
	
}
