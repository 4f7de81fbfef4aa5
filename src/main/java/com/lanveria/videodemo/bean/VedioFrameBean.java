/*
 * Rebuilds one frame from numbered fragments. pushData accepts fragments only in strict order 0,
 * 1, 2… that share one data type, display type and fragment count, and collects their bodies in
 * msgList; getFrameData joins those bodies. pushData never resets its fields, so a new sequence is
 * accepted only after Clean.
 */
package com.lanveria.videodemo.bean;

import com.lanveria.videodemo.utils.CacheRef;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * @ClassName: VedioFrameBean
 * @Description: 视频帧包
 */
public class VedioFrameBean {
	/**
	 * These four fields hold the header of the last accepted fragment; a stored count of 0 means
	 * no sequence is in progress, so only fragment 0 can start one.
	 */
	public int iLastDataType;
	public int iLastDataDisplay;
	public int iLastPackageCount; 
	public int iLastPackageNum; 
	public ArrayList<byte[]> msgList;
	
	public VedioFrameBean(){
		iLastDataType = 0;
		iLastDataDisplay = 0;
		iLastPackageCount = 0;
		iLastPackageNum = 0;
		msgList = new ArrayList<byte[]>();
	}
	
	/**
	 * 分包，合并
	 * @return -1 丢弃，0 还需继续组包，1 已组成完整包
	 */
	public int pushData(int iDataType, int iDataDisplay, int iPackageCount, int iPackageNum, byte[] bData)
	{
		int iRet=-1;
		int iState=-1;
		// The current audio/video type decides which fragments are dropped: type 6 drops every
		// fragment, types 10 and 5 drop display 4, and types 7 and 4 drop display 5.
		iState = CacheRef.getInstance().getAudioVideoType();
		
		// 按当前音视频类型丢弃不需要显示的数据
		if(iState == 6)
		{
			return iRet;
		}
		else if(iState == 10 || iState == 5)
		{
			if(iDataDisplay == 4)
			{
				return iRet;
			}
		}
		else if(iState == 7 || iState == 4)
		{
			if(iDataDisplay == 5)
			{
				return iRet;
			}
		}
		
		// With a count of 3, fragments 0 and 1 return 0 and fragment 2 returns 1; fragment 2
		// arriving right after 0 returns -1 and leaves the stored state unchanged.
		if(iLastPackageCount == 0)
		{
			if(iPackageNum !=0) //异常情况 是一个新的分包序列，包序号应该为0
			{
				return iRet;
			}
			
			//保存包的 数据类型 显示类型 包总数 包序号
			iLastDataType = iDataType;
			iLastDataDisplay = iDataDisplay;
			iLastPackageCount = iPackageCount;
			iLastPackageNum = iPackageNum; //为0
			//将消息体加入收包集合
			msgList.add(bData);
		}else{
			if(iDataType == iLastDataType) //应该是同一条数据通路
			{
				if(iDataDisplay == iLastDataDisplay)
				{
					//分包的总数应该与前一个一致
					if(iPackageCount == iLastPackageCount)
					{
						//包序号紧接上一个 且小于包的总数
						if(iPackageNum==iLastPackageNum+1 && iPackageNum<iPackageCount)
						{
							//保存包的 数据类型 显示类型 包总数 包序号
							iLastDataType = iDataType;
							iLastDataDisplay = iDataDisplay;
							iLastPackageCount = iPackageCount;
							iLastPackageNum = iPackageNum;
							//将消息体加入收包集合
							msgList.add(bData);
						}else{
							return iRet;
						}
					}else{
						return iRet;
					}
				}else{
					return iRet;
				}
			}else{
				return iRet;
			}
		}
		
		//判断完整包
		if(iPackageNum == iPackageCount-1)
		{
			iRet = 1;
		}else{ //还需继续组包
			iRet = 0;
		}
		
		return iRet;
	}
		
	/**
	 * 获取完整数据包
	 */
	public byte[] getFrameData()
	{
		// Bodies are joined in arrival order; with no fragments the result is an empty array, and
		// msgList is not cleared.
		byte[] allData={};
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try{
		int i;
		try {
			for(i=0;i<msgList.size();i++)
			{
				baos.write(msgList.get(i));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		}catch (Throwable e){
	
		}
		allData=baos.toByteArray();
		return allData;
	}
	
	
	/**
	 * 清理缓存
	 */
	public void Clean()
	{
		iLastDataType = 0;
		iLastDataDisplay = 0;
		iLastPackageCount = 0;
		iLastPackageNum = 0;
		msgList.clear();
	}
	
}
